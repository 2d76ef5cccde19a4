/*
 * Fills the inherited fields of CallSettings.StringResourcesBase with Italian text for the
 * caller-ID screens, onboarding, permission prompts, settings, consent and call blocking. All work
 * happens in the constructor, which is protected on a final class, so only code in app.callerid
 * can create an instance. CallStats reads the call-count and minutes labels from whatever object
 * CallSettings.getStrings returns, so these fields are what it shows when that object is this one.
 * Several values carry literal markers such as xxx, ###, ##, ##1, XX:XX and the %s format
 * specifier, and these must survive any edit unchanged.
 */
package app.callerid;

public final class CallerIdStrings2 extends CallSettings.StringResourcesBase {
    /**
     * Contains only field assignments, run top to bottom. Any base-class field not named here
     * keeps the value the base class gives it, so a missing entry shows that value instead of
     * raising an error. The only dependency on order is acceptLabel, which reads acceptWord.
     */
    protected CallerIdStrings2()
    {
        discoverCallerTitle = "VEDI CHI STA CHIAMANDO";
        spamAlertsText = "Non temere! Identificheremo le chiamate spam!";

        // CallerId strings
        whoIsCallingTitle = "CHI STA CHIAMANDO";
        whoIsCallingDescription = "Ricevi informazioni immediate su chi ti sta chiamando, anche se il chiamante non è nei tuoi contatti.";
        stayInformedTitle = "PUOI AVERE PIÙ INFORMAZIONI";
        contactCallInfoText = "Ottieni facilmente le informazioni sulle chiamate ai tuoi contatti. Inoltre, puoi vedere le statistiche e molto altro ancora.";
        betterServiceTitle = "VUOI UN SERVIZIO MIGLIORE?";
        locationQuestion = "Possiamo avere la tua posizione?";
        thanksTitle = "GRAZIE!";
        // The same word is also stored in continueSecondary further down; the two are separate
        // fields, so changing this text leaves the onboarding copy untouched.
        continueLabel = "Procedi";
        understoodLabel = "OK, ho capito";
        goodMorning = "Buongiorno";
        goodAfternoon = "Buon pomeriggio";
        goodNight = "Buonasera";
        callBackLabel = "Richiama";
        quickReplyText = "Invia una risposta rapida. Scegli tra diverse opzioni";
        addCallerToContactsText = "Aggiungi il numero che ha chiamato alla rubrica";
        sendSmsLabel = "Invia SMS";
        changeSettingsLabel = "Modifica le impostazioni";
        // XX:XX and YY:YY are plain text markers for the sunrise and sunset times, not format
        // specifiers. Nothing in this constructor fills them, so an edited text must keep both
        // markers exactly as written.
        sunTimesText = "Oggi il sole sorge alle XX:XX e tramonta alle YY:YY";
        summaryLabel = "Riepilogo";
        lastCallLabel = "Ultima chiamata";
        tapToCallText = "Tocca per chiamare questo numero";
        tapToViewMapText = "Tocca per vedere la mappa";
        tapToEmailText = "Tocca per inviare e-mail";
        tapToViewMoreText = "Tocca per vedere altri";
        tapToReturnToCallText = "Tocca per tornare alle chiamate";
        editContactLabel = "Modifica contatto";
        alternativeBusinessLabel = "Altre attività";
        dataLabel = "Dati";
        adPersonalizationTitle = "Aggiungi personalizzazione";
        adPersonalizationText = "Fa sì che la pubblicità mostrata sia più interessante per te.";
        deleteDataTitle = "Cancella i tuoi dati e contenuti";
        deleteDataText = "Rimuovi tutti i dati e i contenuti da questa applicazione. Attenzione: l'azione reimposterà l'app e cancellerà tutti i dati.";
        personalizeAdsQuestion = "Customizzare la personalizzazione della pubblicità?";
        personalizeAdsText = "Se continui potrai regolare le impostazioni della pubblicità personalizzata.";
        deleteConfirmText = "Sei sicuro/a? Se continui, verranno cancellati tutti i dati e i contenuti. Non sarai più in grado di fruire dei nostri servizi, per continuare ad utilizzare l'app avresti bisogno di confermare il tuo interesse.";
        deleteLabel = "ELIMINA";
        preparingAppText = "Preparazione app...";
        preparingTermsText = "Preparazione condizioni...";
        thanksForDownloadText = "Grazie per aver scaricato questa app.";
        acceptTermsIntro = "Per garantire il suo funzionamento, accetta i nostri termini e condizioni.";
        noDataCollectionText = "L'app non utilizzerà o raccoglierà dati che possano essere utilizzati per identificarti in qualche modo.";
        euRegulationText = "Viste le nuove normative dell'EU, abbiamo aggiornato le nostre condizioni.";
        reviewAcceptText = "Controlla e accetta per continuare ad utilizzare questa app.";
        acceptTermsRequired = "Accetta i termini e le condizioni per garantire il funzionamento dell'app.";
        tryAgainLabel = "Riprova";
        // Capitalised variants such as this one, deleteLabel, endCallLabel and saveUpper are
        // stored already in capitals next to mixed-case siblings such as continueLabel and
        // saveLabel. Nothing in this class converts case, so each value must be written in the
        // case it should appear in.
        continueUpper = "CONTINUA";
        acceptWord = "accetta";
        // Copies the reference acceptWord holds at this point, so acceptWord must be assigned
        // first. Java strings are immutable and this field is read only once here, so reassigning
        // acceptWord later would leave acceptLabel with the earlier text.
        acceptLabel = acceptWord;
        // ## is a literal marker inside the text, not a String.format specifier. It differs from
        // the ##1 in missedCallAtText and the ### in callBackNumberText, so each needs its own
        // match.
        errorRetryText = "Errore: ##. Riprova.";
        licensesLabel = "Licenze";
        // Each count and minutes label holds the literal marker xxx and ends with a colon and a
        // trailing space that are part of the value. CallStats.getCounterLabel returns the today,
        // week and month variants for periods 1, 2 and 3, and getDurationLabel does the same with
        // the minutes labels below; for example, setPeriod(2) makes getCounterLabel return
        // callCountWeekLabel.
        callCountTodayLabel = "Numero di chiamate con xxx oggi: ";
        callCountWeekLabel = "Numero di chiamate con xxx nella settimana in corso: ";
        callCountMonthLabel = "Numero di chiamate con xxx nel mese in corso: ";
        callMinutesTodayLabel = "Minuti di conversazione con xxx oggi: ";
        callMinutesWeekLabel = "Minuti di conversazione con xxx nella settimana in corso: ";
        callMinutesMonthLabel = "Minuti di conversazione con xxx nel mese in corso: ";
        // getDurationLabel never returns this total label, since its switch covers only periods 1
        // to 3, which map to the today, week and month variants.
        callMinutesTotalLabel = "Minuti di conversazione con xxx totali: ";

        // weather descriptions
        weatherClear = "Sereno";
        weatherCloudy = "Nuvoloso";
        weatherFog = "Fosco";
        weatherMisty = "Annebbiato";
        weatherFreezing = "Ghiacciato";
        weatherRainy = "Piovoso";
        weatherSnowy = "Innevato";
        weatherStormy = "Tempestoso";
        weatherWindy = "Ventoso";
        weatherUnknown = "Sconosciuto";

        // onboarding
        swipeToStartText = "Scorri per iniziare subito!";
        getMoreInfoLabel = "Ricevi più informazioni";
        easyInfoText = "Visualizza facilmente le informazioni sulle chiamate dei tuoi contatti. Inoltre guarda le statistiche e tanto altro.";
        canAccessContactsQuestion = "Possiamo accedere ai tuoi contatti?";
        continueSecondary = "Procedi";
        whoIsCallingQuestion = "Chi sta chiamando?";
        // Close in wording to whoIsCallingDescription but a separate field, so edits to one leave
        // the other as it is.
        instantInfoText = "Ottieni istantaneamente informazioni su chi ti sta chiamando, anche se chi chiama non è tra i contatti.";
        canManageCallsQuestion = "Possiamo gestire le chiamate?";
        whoIsNearbyQuestion = "Chi si trova nelle vicinanze?";
        nearbyContactsText = "Guarda in tempo reale se i tuoi contatti si trovano nelle vicinanze.";
        canSeeLocationQuestion = "Possiamo vedere la tua posizione?";

        // call permissions screen
        newFeatureCallerIdTitle = "Nuova funzione di Identificazione chiamata";
        tryCallerIdLabel = "Identificazione chiamata";
        noThanksLabel = "No, grazie";
        // %s is a java.util.Formatter specifier; passed to String.format with the argument X, it
        // yields "La nuova funzione consente a X di identificare le tue chiamate". An extra %s or
        // a lone percent sign makes String.format throw, and a missing %s silently drops the
        // argument, so a translation must keep exactly one %s and write a literal percent as %%.
        newFeatureText = "La nuova funzione consente a %s di identificare le tue chiamate";
        appIdentifiesCallerText = "%s identificherà le chiamate per te";
        allowLabel = "Consenti";
        denyLabel = "Rifiuta";

        // Call card labels
        phoneSpamLabel = "Chiamata indesiderata";
        searchResultLabel = "Risultato ricerca";
        unknownContactLabel = "Contatto sconosciuto";
        writeEmailLabel = "Scrivi un'e-mail";
        setReminderLabel = "Imposta un promemoria";
        removeAdsLabel = "Elimina la pubblicità";
        contactWhatsappLabel = "Contatta con Whatsapp";
        contactSkypeLabel = "Contatta con Skype";
        searchGoogleLabel = "Cerca su Google";
        notifyFriendsLabel = "Avvisa i tuoi amici";
        alternativesLabel = "Alternative";
        detailsLabel = "Dettagli";
        patronizedLabel = "Sponsorizzato";
        installLabel = "Installa";
        endCallLabel = "TERMINA CHIAMATA";
        identifyContactLabel = "Identifica contatto";
        enterNameLabel = "Inserisci nome";
        cancelLabel = "Annulla";
        reminderLabel = "Promemoria";
        callBackNumberText = "Richiama ###";
        avoidSpamText = "Evita le chiamate indesiderate";
        // ### is a literal marker for the number, the same one callBackNumberText uses. The double
        // newline leaves a blank line before the download prompt, and the text ends with a colon
        // and a space, so anything appended after it continues on the same line.
        spamShareSmsText = "Ciao, volevo solo avvisarti che sto ricevendo chiamate indesiderate da questo numero: ###\n\nSe vuoi ricevere notifiche relative allo spam, scarica questa app con ID chiamante: ";
        contactShareSmsText = "Ciao, voglio condividere con te questo contatto. Clicca sull'allegato per salvare il contatto.\n\nScarica CIA per identificare i numeri sconosciuti:";
        contactSuggestionLabel = "Suggerimento contatto";
        // Same word as cancelLabel; the two are separate fields, so the undo and cancel texts can
        // change without touching each other.
        undoLabel = "Annulla";
        numberBlockedText = "Numero bloccato";
        numberUnblockedText = "Numero sbloccato";
        reminderActivatedText = "Promemoria impostato";

        // phone call screen
        chooseTimeLabel = "Scegli un orario";
        fiveMinutesLabel = "5 minuti";
        thirtyMinutesLabel = "30 minuti";
        oneHourLabel = "1 ora";
        customTimeLabel = "Orario personalizzato";
        cantTalkCallBackText = "In questo momento non posso parlare, ti chiamo più tardi";
        cantTalkSmsText = "In questo momento non posso parlare, mandami un messaggio";
        onMyWayText = "Sto arrivando...";
        customMessageLabel = "Messaggio personalizzato";
        smsLabel = "SMS";
        dragLabel = "Trascina";
        dismissLabel = "Ignora";
        readMoreLabel = "Leggi di più";
        blockContactQuestion = "Sei sicuro/a di voler bloccare questo contatto?";
        noResultsNetworkText = "Non ci sono risultati a causa della copertura di rete insufficiente.";
        privateNumberText = "Numero privato...";
        searchingText = "Ricerca...";
        callCompleteLabel = "Chiamata completata";
        noAnswerLabel = "Nessuna risposta";
        otherLabel = "Altro";
        // Holds the same text as callBackLabel in a separate field, so either one can change
        // without the other.
        callAgainLabel = "Richiama";
        callNowLabel = "Chiama adesso!";
        saveLabel = "Salva";
        // ##1 is a literal marker for the time of the missed call. A plain String.replace of "##"
        // on this text would leave a stray 1, turning "alle: ##1" with 10:30 into "alle: 10:301",
        // so the whole marker must be matched.
        missedCallAtText = "Chiamata persa alle: ##1";
        contactSavedText = "Contatto salvato";
        newContactLabel = "Nuovo contatto";
        sendLabel = "Invia";
        foundInLabel = "Trovato su";
        foundInContactsLabel = "Trovato nei contatti";
        writeReviewOptionalLabel = "Scrivi una recensione (opzionale)";
        writeReviewLabel = "Scrivi una recensione";
        reviewSentText = "Voto inviato";
        rateCompanyLabel = "Valuta questa azienda";

        // settings screen
        settingsLower = "impostazioni";
        callerIdSettingsTitle = "Impostazioni ID Chiamante";
        missedCallLabel = "Chiamata persa";
        missedCallFeatureText = "ID Chiamante dopo una chiamata persa, con opzioni multiple per gestire le informazioni del contatto.";
        callMadeLabel = "Chiamata ultimata";
        outgoingCallFeatureText = "ID Chiamante a chiamata ultimata, con opzioni multiple per gestire le informazioni del contatto.";
        noAnswerFeatureLabel = "Nessuna risposta";
        noAnswerFeatureText = "ID Chiamante dopo una chiamata persa, con opzioni multiple per gestire le informazioni del contatto.";
        realtimeCallerIdTitle = "ID Chiamante in tempo reale";
        identifyAnyCallerText = "Identifica chi ti chiama, anche coloro che non sono presenti nella tua lista contatti.";
        // Altro also appears in otherLabel; the separate fields keep the settings heading and the
        // other option independent.
        extrasLabel = "Altro";
        showCallerIdContactsText = "Mostra l'ID Chiamante per i contatti in rubrica";
        realtimeLocationTitle = "Posizione dell'ID Chiamante in tempo reale";
        locationLabel = "Posizione";
        topLabel = "In alto";
        centerLabel = "Al centro";
        bottomLabel = "In basso";
        aboutLabel = "Informazioni";
        readTermsText = "Leggi i Termini d'utilizzo e le norme sulla privacy";
        versionLabel = "Versione";
        currentScreenLabel = "Schermata corrente";
        changesApplyText = "Le modifiche saranno effettive fra qualche minuto";
        noteLabel = "Attenzione";
        realtimeRequiresOtherText = "L'ID Chiamante in tempo reale funzionerà soltanto se sarà stata attivata almeno un'altra funzionalità relativa all'ID Chiamante.";
        unknownCallerLabel = "Chiamante sconosciuto";
        nonContactCallerText = "ID Chiamante dopo una chiamata non proveniente da un contatto nella tua lista, con opzioni multiple per gestire le informazioni di contatto.";
        reportProblemLabel = "Segnala problema";

        // EULA and home page
        freeCallerIdTitle = "Free Caller ID";
        // Begins with a lowercase verb and no subject, so the text reads as the continuation of
        // something placed before it. freeCallerIdEulaText starts the same way, and both use \n\n
        // breaks between paragraphs.
        freeCallerIdIntroText = "ora offre in modo gratuito la visualizzazione dell'ID Chiamante. Riuscirà ad identificare chi ti chiama, anche se non presente nella tua lista contatti. Caller ID mostrerà un pop-up dopo le chiamate, completamente personalizzabile secondo le tue esigenze.\n\nIn qualsiasi momento potrai abilitare/disabilitare Caller ID nelle impostazioni.\n\nLeggi i Termini d'utilizzo e le norme sulla privacy";
        welcomeToText = "Benvenuto/a su %s";
        // Has one %s, like welcomeToText above and appIdentifiesCallerText, so each needs exactly
        // one argument when run through String.format.
        callerIdWelcomeText = "%s identifica chi ti chiama, anche se non è presente nella rubrica dei tuoi contatti. L'identità del chiamante comparirà come un pop-up durante e dopo le chiamate.\n\nPuoi modificare le schermate sull'identità del chiamante in base alle tue preferenze dalle impostazioni.\n\nUtilizzando questo servizio, accetti EULA e Informativa sulla privacy.\n\nBuon utilizzo!";
        // Same text as settingsLower, in a separate field, so the two can be changed
        // independently.
        settingsLabel = "impostazioni";
        freeCallerIdEulaText = "ora offre in modo gratuito la visualizzazione dell'ID Chiamante. Riuscirà ad identificare chi ti chiama, anche se non presente nella tua lista contatti. Caller ID mostrerà un pop-up dopo le chiamate, completamente personalizzabile secondo le tue esigenze.\n\nUtilizzando questo servizio dichiari di accettare l'EULA e l'Informativa sulla privacy (prevede informazioni sui cookie).\n\nSe non intendi accettare, disattiva Caller ID nelle impostazioni.";
        goToAppLabel = "Vai all'app";
        blockLabel = "Blocca";
        mapLabel = "MAPPA";
        likeLabel = "MI PIACE";
        unknownContactTitle = "Contatto sconosciuto";
        editPhoneInfoText = "Modifica informazioni del numero telefonico:";
        helpIdentifyText = "Aiuta gli altri ad identificare questo numero";
        sureHelpText = "Certamente: vorrei dare il mio contribuito!";
        thanksHelpText = "Grazie per il tuo aiuto!";
        businessNumberLabel = "Numero aziendale";
        categoryLabel = "Categoria";
        businessNameLabel = "Nome aziendale";
        saveUpper = "SALVA";
        firstNameLabel = "Nome";
        lastNameLabel = "Cognome";
        addressLabel = "Indirizzo";
        postalCodeLabel = "Codice postale";
        cityLabel = "Città";
        fillAllFieldsText = "Compila tutti i campi";
        dontShowAgainNumberText = "Non mostrare più questa schermata per questo numero";
        acceptButton = "OK";
        permissionsRequiredText = "Per utilizzare tutte le funzionalità dell'app sono necessari i seguenti permessi:";
        permissionsExplanationLabel = "Spiegazione permessi";
        overlayPermissionLabel = "Permesso 'overlay'";
        overlayPermissionText = "Per utilizzare la funzionalità gratuita di ID chiamante, dobbiamo chiederti il permesso 'overlay'. Dopo aver abilitato il permesso devi semplicemente premere indietro.";
        changesSavedText = "Modifiche salvate";
        useLocationSearchText = "Utilizza la tua posizione per migliorare i risultati della ricerca";
        allPermissionsRequiredText = "Per abilitare le funzionalità di Caller ID devono essere concessi tutti i permessi. Vuoi modificare le impostazioni dei permessi?";
        enableOneScreenText = "Abilita almeno un'altra schermata Caller ID per utilizzare questa funzionalità";
        dontAskAgainLabel = "Non chiedermelo più";

        // call block screen
        callBlockingTitle = "Blocco chiamate";
        manageBlockedNumbersLabel = "Gestisci numeri bloccati";
        // manageNumbersThatLabel and blocksForYouLabel read as the two halves of
        // manageNumbersBlockedByFormat with its %s removed, so any text shown between them takes
        // the place of that %s. Changing the wording means keeping all three in step.
        manageNumbersThatLabel = "Gestisci i numeri che";
        blocksForYouLabel = "blocca per te";
        manageNumbersBlockedByFormat = "Gestisci i numeri che %s ti blocca";
        blockedNumbersLabel = "Numeri bloccati";
        callLogLabel = "Registro chiamate";
        selectCountryLabel = "Seleziona Paese";
        whatToBlockLabel = "Cosa bloccare";
        howToBlockLabel = "Come bloccare";
        myBlockedNumbersLabel = "I miei numeri bloccati";
        hiddenNumbersLabel = "Numeri nascosti";
        internationalNumbersLabel = "Numeri internazionali";
        addManuallyLabel = "Aggiungi manualmente";
        hiddenNumberCallersText = "Chiamanti che mostrano i propri numeri come sconosciuto";
        differentCountryCodeText = "Chiamanti con un prefisso nazionale diverso dal tuo numero";
        myListLabel = "La mia lista";
        myContactsLabel = "I miei contatti";
        blockPrefixLabel = "Blocca prefisso";
        blockNumbersStartingText = "Blocca numeri che iniziano per:";
        enterPrefixLabel = "Inserisci prefisso";
        filterByCountryText = "Filtra Paese o numero";
        blockNumberLabel = "Blocca numero";
        enterNumberLabel = "Inserisci numero";
        searchByCountryLabel = "Cerca per Paese";
        waitLabel = "Attendi...";
        blockContactCallsLabel = "Blocca chiamati dai contatti";
        // prefixLabel, manualLabel and contactLabel are bare nouns, shorter than blockPrefixLabel,
        // addManuallyLabel and myContactsLabel, which carry a verb or a possessive.
        prefixLabel = "Prefisso";
        manualLabel = "Manuale";
        contactLabel = "Contatto";
    }
}
