/*
 * Supplies the Estonian texts for the app's data, ad-personalization, data-deletion and
 * terms-acceptance screens by filling the fields inherited from CallSettings.ConsentStrings.
 */
package app.callerid;

final class EstonianConsentStrings extends CallSettings.ConsentStrings
{
    protected EstonianConsentStrings()
    {
        // The superclass constructor runs first, so any values it gives these fields are
        // overwritten by the assignments below.
        super();
        this.dataHeader = "Andmed";
        this.adPersonalizationTitle = "Reklaamide isikupärastamine";
        this.adPersonalizationDescription = "Muutke kuvatavad reklaamid endale sobivaks.";
        this.deleteDataTitle = "Andmete ja sisu kustutamine";
        // The description warns that deletion resets the app, which matches the dialog message set
        // a few lines below.
        this.deleteDataDescription = "Eemaldage kõik oma andmed ja sisu sellest rakendusest. NB! See lähtestab rakenduse ja kustutab kõik andmed.";
        this.customizeAdsDialogTitle = "Kohandada reklaame?";
        this.customizeAdsDialogMessage = "Jätkates saate märkida oma eelistused, et teile kuvataks isikupärastatud reklaame.";
        this.deleteDataDialogMessage = "Kas olete kindel? Jätkates kustutatakse kõik andmed ja sisu. Me ei saa teile enam oma teenuseid pakkuda. Rakenduse edasi kasutamiseks peate reklaamidega nõustuma.";
        // The delete, cancel and continue labels are written in capitals; retry, decline and
        // accept are not.
        this.deleteButton = "KUSTUTA";
        this.cancelButton = "TÜHISTA";
        this.preparingAppText = "Rakenduse ettevalmistamine ...";
        this.preparingTermsText = "Tingimuste ettevalmistamine ...";
        this.thanksForDownloadingText = "Täname rakenduse allalaadimise eest.";
        this.acceptTermsText = "Rakenduse kasutamiseks nõustuge järgnevate tingimustega.";
        this.noPersonalDataText = "Rakendus ei kogu andmeid, mida saab kasutada teie tuvastamiseks.";
        this.termsUpdatedText = "ELi uute määruste tõttu oleme uuendanud oma tingimusi.";
        this.reviewTermsText = "Tutvuge tingimustega ja nõustuge, et jätkata rakenduse kasutamist.";
        this.acceptToContinueText = "Nõustuge tingimustega, et rakenduse edasi töötaks.";
        this.retryButton = "Proovi uuesti";
        this.declineButton = "Keeldu";
        this.continueButton = "JÄTKA";
        this.acceptButton = "nõustuge";
        // acceptLabel shares the acceptButton text, so both read "nõustuge"; give acceptLabel its
        // own string if the two should differ.
        this.acceptLabel = this.acceptButton;
    }
}
