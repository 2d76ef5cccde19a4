/*
 * Sets a small subset of the inherited CallSettings.StringResourcesBase fields to Lithuanian text,
 * covering the data-deletion, ad-personalisation and terms-acceptance screens. Fields not assigned
 * in the constructor keep the value the base class gives them. The class is package-private and
 * final, so only code in app.callerid can create it.
 */
package app.callerid;

final class LithuanianStrings extends CallSettings.StringResourcesBase {
    protected LithuanianStrings()
    {
        dataLabel = "Duomenys";
        adPersonalizationTitle = "Reklamų asmeninimas";
        adPersonalizationText = "Tegu rodoma reklama būna jums aktualesnė.";
        deleteDataTitle = "Ištrinti duomenis ir turinį";
        deleteDataText = "Pašalinti visus duomenis ir turinį iš šios programos. Atkreipkite dėmesį, kad šitaip nustatysite programėlę iš naujo ir ištrinsite visus duomenis.";
        personalizeAdsQuestion = "Ar pritaikyti reklamų asmeninimą?";
        personalizeAdsText = "Tęsdami galite nustatyti asmeninių reklamų pasirinkimus.";
        deleteConfirmText = "Ar tikrai? Jei tęsite, visi duomenys ir turinys bus ištrinti. Daugiau negalėsime jums teikti savo paslaugų ir norėdami toliau naudotis šia programėle, turėsite patvirtinti.";
        deleteLabel = "IŠTRINTI";
        cancelLabel = "ATŠAUKTI";
        preparingAppText = "Programėlė rengiama...";
        preparingTermsText = "Sąlygos rengiamos...";
        thanksForDownloadText = "Dėkojame, kad parsisiuntėte šią programėlę." ;
        acceptTermsIntro = "Kad programėlė veiktų, patvirtinkite tolesnes sąlygas";
        noDataCollectionText = "Ši programėlė nenaudos ir nerinks jokių duomenų, kuriuos būtų galima kaip nors panaudoti jūsų identifikavimui.";
        euRegulationText = "Dėl naujųjų ES reglamentų, atnaujinome savo sąlygas.";
        reviewAcceptText = "Peržiūrėkite ir patvirtinkite, kad galėtumėte toliau naudoti šią programėlę.";
        acceptTermsRequired = "Kad ši programėlė veiktų, patvirtinkite sąlygas.";
        tryAgainLabel = "Pabandykite dar kartą";
        denyLabel = "Atmesti";
        continueUpper = "TĘSTI";
        // As in CallerIdStrings2, acceptLabel copies acceptWord on the next line, so acceptWord
        // must be assigned first for both to hold this text.
        acceptWord = "patvirtinkite";
        acceptLabel = acceptWord;
    }
}
