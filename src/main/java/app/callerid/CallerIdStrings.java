package app.callerid;

/**
 * German text table that fills the inherited string fields of CallSettings.StringResourcesBase;
 * the assignments in the constructor are the whole of its behaviour.
 */
public final class CallerIdStrings extends CallSettings.StringResourcesBase
{

    /**
     * Only the constructor sets values, so a field left out here keeps whatever the base class
     * gave it.
     */
    protected CallerIdStrings()
    {
        discoverCallerTitle = "SIEH, WER ANRUFT";
        spamAlertsText = "Keine Angst! Wir werden Spam-Anrufe identifizieren!";
        whoIsCallingTitle = "WER ANRUFT";
        whoIsCallingDescription = "Erhalte sofort kostenlose Fakten \u00fcber denjenigen, der dich anruft - auch wenn der Anrufer keiner deiner Kontakte ist.";
        callLogPermissionText = "Wenn Sie diese Berechtigung erteilen, hat die App Zugriff auf das Anrufprotokoll Ihres Telefons, um die Nummern zu identifizieren.";
        callLogPermissionName = "Anrufprotokoll";
        stayInformedTitle = "WERDE BESSER INFORMIERT";
        contactCallInfoText = "Sieh einfach Informationen \u00fcber Anrufe zu deinen Kontakten. Au\u00dferdem erh\u00e4ltst du Statistiken und mehr.";
        betterServiceTitle = "M\u00d6CHTEST DU BESSEREN SERVICE?";
        locationQuestion = "K\u00f6nnen wir deinen Standort sehen?";
        thanksTitle = "VIELEN DANK!";
        continueLabel = "Fortfahren";
        understoodLabel = "OK, verstanden";
        goodMorning = "Guten Morgen";
        goodAfternoon = "Guten Tag";
        goodNight = "Guten Abend";
        callBackLabel = "Zur\u00fcckrufen";
        quickReplyText = "Schnelle Antwort senden, aus mehreren ausw\u00e4hlen";
        addCallerToContactsText = "Anrufer zu deinen Kontakten hinzuf\u00fcgen";
        sendSmsLabel = "SMS senden";
        changeSettingsLabel = "Einstellungen \u00e4ndern";
        // XX:XX and YY:YY are placeholders in the text, and code that shows it has to replace them
        // with the sunrise and sunset times.
        sunTimesText = "Heute geht die Sonne um XX:XX auf und um YY:YY unter";
        summaryLabel = "Zusammenfassung";
        lastCallLabel = "Letzter Anruf";
        tapToCallText = "Antippen, um diese Nummer anzurufen";
        tapToViewMapText = "Antippen, um die Karte anzusehen";
        tapToEmailText = "Antippen, um E-Mail zu verschicken";
        tapToViewMoreText = "Antippen, um mehr zu sehen";
        tapToReturnToCallText = "Antippen, um zur\u00fcck zum Anruf zu gelangen";
        editContactLabel = "Kontakt bearbeiten";
        alternativeBusinessLabel = "Alternative gesch\u00e4fte";
        dataLabel = "Daten";
        adPersonalizationTitle = "Personalisierte Werbung";
        adPersonalizationText = "Sehen Sie Werbeanzeigen, die f\u00fcr Sie relevanter sind.";
        deleteDataTitle = "Daten & Inhalte l\u00f6schen";
        deleteDataText = "Entfernen Sie alle Daten & Inhalte von dieser App. Beachten Sie jedoch, dass dadurch die App zur\u00fcckgesetzt  wird und alle Daten gel\u00f6scht werden.";
        personalizeAdsQuestion = "Werbung personalisieren?";
        personalizeAdsText = "Wenn Sie den Vorgang fortsetzen, k\u00f6nnen Sie Ihre Pr\u00e4ferenzen f\u00fcr personalisierte Werbung \u00e4ndern.";
        deleteConfirmText = "Sicher? Wenn Sie den Vorgang fortsetzen, werden alle Daten & Inhalte gel\u00f6scht. Wir k\u00f6nnen Ihnen dann nicht mehr unsere Dienste anbieten. Um die App weiterhin verwenden zu k\u00f6nnen, m\u00fcssten Sie diese Option wieder aktivieren.";
        deleteLabel = "L\u00d6SCHEN";
        preparingAppText = "App wird vorbereitet...";
        preparingTermsText = "Bedingungen werden vorbereitet...";
        thanksForDownloadText = "Vielen Dank, dass Sie diese App heruntergeladen haben.";
        acceptTermsIntro = "Zum Funktionieren akzeptieren Sie bitte die folgenden Nutzungsbedingungen.";
        noDataCollectionText = "Diese App wird keine Daten erfassen oder verwenden, die Sie als Person in irgendeiner Weise identifizieren k\u00f6nnten.";
        euRegulationText = "Aufgrund neuer EU-Verordnungen haben wir unsere Bestimmungen aktualisiert.";
        reviewAcceptText = "Bitte lesen und akzeptieren, um diese App weiterhin verwenden zu k\u00f6nnen.";
        acceptTermsRequired = "Bitte akzeptieren Sie die Nutzungsbedingungen, damit diese App funktioniert.";
        tryAgainLabel = "Erneut versuchen";
        continueUpper = "WEITER";
        acceptWord = "akzeptieren";
        // acceptLabel is set from acceptWord after it, so both hold the same text; moving this
        // line above the assignment of acceptWord would copy the earlier value instead.
        acceptLabel = acceptWord;
        // The ### placeholder is kept exactly as it stands in the text.
        errorRetryText = "ehler: ### - Erneut versuchen.";
        licensesLabel = "Lizenzen";
        // The xxx placeholders in these statistics labels are kept as they stand; each label ends
        // in a space so that a value can be appended right after it.
        callCountTodayLabel = "Anzahl der Anrufe mit xxx heute: ";
        callCountWeekLabel = "Anzahl der Anrufe mit xxx diese Woche: ";
        callCountMonthLabel = "Anzahl der Anrufe mit xxx diesen Monat: ";
        callMinutesTodayLabel = "Anrufminuten mit xxx heute: ";
        callMinutesWeekLabel = "Anrufminuten mit xxx diese Woche: ";
        callMinutesMonthLabel = "Anrufminuten mit xxx diesen Monat: ";
        callMinutesTotalLabel = "Anrufminuten mit xxx insgesamt: ";
        weatherClear = "Klar";
        weatherCloudy = "Wolkig";
        weatherFog = "Neblig";
        weatherMisty = "Dunstig";
        weatherFreezing = "Eisig";
        weatherRainy = "Regenerisch";
        weatherSnowy = "Verschneit";
        weatherStormy = "St\u00fcrmisch";
        weatherWindy = "Windig";
        weatherUnknown = "Unbekannt";
        swipeToStartText = "Wischen, um direkt anzufangen!";
        getMoreInfoLabel = "Besser informiert sein";
        easyInfoText = "Bequem Informationen \u00fcber Anrufe an Ihre Kontake sehen. Auch Statistiken und noch mehr ansehen.";
        canAccessContactsQuestion = "K\u00f6nnen wir auf unsere Kontakte zugreifen?";
        continueSecondary = "Fortfahren";
        whoIsCallingQuestion = "Wer ruft an?";
        instantInfoText = "Erhalten Sie sofort kostenlos Daten dar\u00fcber, wer Sie gerade anruft - auch wenn der Anrufer nicht zu Ihren Kontakten geh\u00f6rt.";
        canManageCallsQuestion = "K\u00f6nnen wir Anrufe verwalten?";
        whoIsNearbyQuestion = "Wer ist in der N\u00e4he ?";
        nearbyContactsText = "In Echtzeit sehen, ob Ihre Kontakte in der N\u00e4he sind.";
        canSeeLocationQuestion = "D\u00fcrfen wir Ihren Standort sehen?";
        newFeatureCallerIdTitle = "Neue Anrufer-ID-Funktion";
        tryCallerIdLabel = "Anrufer-ID testen";
        noThanksLabel = "Nein danke";
        // These strings take one %s argument in the String.format style, so formatting them
        // without an argument throws MissingFormatArgumentException.
        newFeatureText = "Neue Funktion erlaubt %s, Anrufe f\u00fcr Sie zu identifizieren";
        appIdentifiesCallerText = "%s erkennt Anrufe f\u00fcr dich";
        allowLabel = "Zulassen";
        denyLabel = "Ablehnen";
        phoneSpamLabel = "SPAM-Anrufer";
        searchResultLabel = "Suchergebnis";
        unknownContactLabel = "Unbekannter Kontakt";
        writeEmailLabel = "E-Mail schreiben";
        setReminderLabel = "Erinnerung setzen";
        removeAdsLabel = "Werbung loswerden";
        contactWhatsappLabel = "Mit WhatsApp kontaktieren";
        contactSkypeLabel = "Mit Skype kontaktieren";
        searchGoogleLabel = "Mit Google suchen";
        notifyFriendsLabel = "Ihre Freunde warnen";
        alternativesLabel = "Alternativen";
        detailsLabel = "Details";
        patronizedLabel = "Gesponsert";
        installLabel = "Installieren";
        endCallLabel = "ANRUF BEENDEN";
        identifyContactLabel = "Kontakt identifizieren";
        enterNameLabel = "Name eingeben";
        cancelLabel = "L\u00f6schen";
        reminderLabel = "Erinnerung";
        // ### stands for the number to call back and is replaced at run time.
        callBackNumberText = "### zur\u00fcckrufen";
        avoidSpamText = "Spam-Anrufe vermeiden";
        // The text ends in ": " followed by nothing, so the code that uses it appends a link or
        // name to it; ### marks where the spam number goes.
        spamShareSmsText = "Hi, ich wollte dich nur wissen lassen, dass ich Spam-Anrufe erhalte von dieser Nummer: ###\n\nWenn du Spam-Warnungen bekommen m\u00f6chtest, dann lade diese App mit Anrufer-ID herunter: ";
        // This text also ends open so that something can be appended to it.
        contactShareSmsText = "Hi, ich m\u00f6chte diesen Kontakt mit dir teilen. F\u00fcr Speichern des Kontakts auf den Anhang klicken.\n\nCIA herunterladen, um unbekannte Nummern zu identifizieren: ";
        contactSuggestionLabel = "Kontaktvorschlag";
        undoLabel = "R\u00fcckg\u00e4ngig";
        numberBlockedText = "Die Nummer ist gesperrt";
        numberUnblockedText = "Die Nummer ist nicht gesperrt";
        reminderActivatedText = "Erinnerung ist gesetzt";
        chooseTimeLabel = "Eine Zeit w\u00e4hlen";
        fiveMinutesLabel = "5 Minuten";
        thirtyMinutesLabel = "30 Minuten";
        oneHourLabel = "1 Stunde";
        customTimeLabel = "Benutzerdefinierte Zeit";
        cantTalkCallBackText = "Kann gerade nicht sprechen, rufe dich sp\u00e4ter zur\u00fcck";
        cantTalkSmsText = "Kann gerade nicht sprechen, bitte SMS schicken";
        onMyWayText = "Bin unterwegs ...";
        customMessageLabel = "Benutzerdefinierte Nachricht";
        smsLabel = "SMS";
        dragLabel = "Ziehen";
        dismissLabel = "Ablehnen";
        readMoreLabel = "Weiterlesen";
        blockContactQuestion = "M\u00f6chten Sie diesen Kontakt wirklich blockieren?";
        noResultsNetworkText = "Keine Angaben m\u00f6glich, - ungen\u00fcgende Netzabdeckung.";
        privateNumberText = "Nummer nicht \u00f6ffentlich...";
        searchingText = "Suche...";
        callCompleteLabel = "Anruf beendet";
        noAnswerLabel = "Keine Antwort";
        otherLabel = "Di\u011ferleri";
        callAgainLabel = "Anruf wiederholen";
        callNowLabel = "Anrufen";
        saveLabel = "Speichern";
        // ##1 is a separate placeholder from ###, and code that fills this string has to use that
        // exact token.
        missedCallAtText = "Entangener Anruf um: ##1";
        contactSavedText = "Kontakt gespeichert.";
        newContactLabel = "Neuer Kontakt";
        sendLabel = "Abschicken";
        foundInLabel = "Gefunden in";
        foundInContactsLabel = "In Kontakten gefunden";
        writeReviewOptionalLabel = "Erfahrungsbericht erstellen";
        writeReviewLabel = "Erfahrungsbericht erstellen";
        reviewSentText = "Bericht wurde abgeschickt. Vielen Dank!";
        rateCompanyLabel = "Kundenbewertung des Unternehmens";
        settingsLower = "Einstellungen";
        callerIdSettingsTitle = "Einstellungen Anruferkennung";
        missedCallLabel = "Entangener Anruf";
        missedCallFeatureText = "Anrufer-ID eines entgangenen Anrufs mit mehreren Optionen f\u00fcr Kontaktinformationen.";
        callMadeLabel = "Anruf beendet";
        outgoingCallFeatureText = "Anrufer-ID eines beendeten Anrufs mit mehreren Optionen f\u00fcr Kontaktinformationen.";
        noAnswerFeatureLabel = "Keine Antwort";
        noAnswerFeatureText = "Anrufer-ID eines nicht angenommenen Anrufs mit mehreren Optionen f\u00fcr Kontaktinformationen.";
        realtimeCallerIdTitle = "Echtzeit-Anruferkennung";
        identifyAnyCallerText = "Anrufer erkennen - sogar solche, die nicht in den Handy kontakten sind.";
        extrasLabel = "Extras";
        showCallerIdContactsText = "Anruferkennung f\u00fcr Kontake aus dem Telefonbuch anzeigen";
        realtimeLocationTitle = "Platzierung der Echtzeit-Anruferkennung";
        locationLabel = "Platzierung";
        topLabel = "Oben";
        centerLabel = "Mitte";
        bottomLabel = "Unten";
        aboutLabel = "Info";
        readTermsText = "AGBs und Datenschutzinformationen lesen";
        versionLabel = "Version";
        currentScreenLabel = "Aktuelle Anzeige";
        changesApplyText = "Die \u00c4nderungen werden in K\u00fcrze in Kraft treten";
        noteLabel = "Bitte beachten";
        realtimeRequiresOtherText = "Echtzeit-Anruferkennung kann nur aktiv sein, wenn zumindest eine weitere Anruferkennungsfunktion aktiviert wurde.";
        unknownCallerLabel = "Unbekannter Anrufer";
        nonContactCallerText = "Anrufer-ID eines beendeten Anrufs von einer Nummer, die nicht auf Ihrer Kontaktliste steht, mit mehreren Optionen f\u00fcr Kontaktinformationen.";
        reportProblemLabel = "Problem melden";
        freeCallerIdTitle = "Gratis Anruferkennung";
        // This text starts in lower case with no subject, so code that shows it puts a name in
        // front of it.
        freeCallerIdIntroText = "bietet Dir jetzt gratis Anruferkennung. Auch Nummern, die nicht in den Handykontakten sind, werden erkannt. Infos werden w\u00e4hrend und nach Anrufen angezeigt. Du kannst alles nach deinem Wunsch anpassen.\n\nAnruferkennung kann jederzeit unter Einstellungen ein-/ ausgeschalten werden.\n\nAGBs und Datenschutzinformationen lesen";
        welcomeToText = "Willkomen bei %s";
        callerIdWelcomeText = "%s erkennt Anrufer f\u00fcr dich - auch die, die nicht auf deiner Kontaktliste stehen. Die Anrufer-ID wird als Popup w\u00e4hrend und nach Anrufen angezeigt.\n\nDu kannst die Anrufer-ID-Bildschirme nach Belieben in den Einstellungen ver\u00e4ndern.\n\nIndem du diesen Dienst anwendest, stimmst du den EULAs und den Datenschutzrichtlinien zu.\n\nViel Spa\u00df!";
        settingsLabel = "Einstellungen";
        // Like freeCallerIdIntroText, this text is meant to follow a name that the caller puts in
        // front of it.
        freeCallerIdEulaText = "bietet Dir jetzt gratis Anruferkennung. Auch Nummern, die nicht in den Handykontakten sind, werden erkannt. Infos werden w\u00e4hrend und nach Anrufen angezeigt. Du kannst alles nach deinem Wunsch anpassen.\n\nMit der Nutzung dieses Diensts stimmen Sie den EULA und der  Datenschutzrichtlinie (mit Informationen zu Cookies) zu.\n\nSollten Sie diesen nicht zustimmen, deaktivieren Sie bitte Caller ID in den Einstellungen.";
        blockLabel = "Blockieren";
        mapLabel = "MAPPEN";
        likeLabel = "LIKEN";
        unknownContactTitle = "Unbekannter Kontakt";
        editPhoneInfoText = "Information zur Telefonnummer bearbeiten:";
        helpIdentifyText = "Helfen Sie anderen, diese Nummer zu identifizieren";
        sureHelpText = "Aber sicher - ich helfe gern!";
        thanksHelpText = "Danke f\u00fcr die Hilfe!";
        businessNumberLabel = "Gesch\u00e4ftsnummer";
        categoryLabel = "Kategorie";
        businessNameLabel = "Firmenname";
        saveUpper = "SPEICHERN";
        firstNameLabel = "Vorname";
        lastNameLabel = "Nachname";
        addressLabel = "Adresse";
        postalCodeLabel = "Postleitzahl";
        cityLabel = "Stadt";
        fillAllFieldsText = "Bitte alle Felder ausf\u00fcllen";
        dontShowAgainNumberText = "Diesen Bildschirm  f\u00fcr diese Nummer nicht mehr anzeigen";
        acceptButton = "Okay";
        permissionsRequiredText = "Um alle Funktionen der App zu nutzen, sind folgende Berechtigungen erforderlich:";
        permissionDetailsTitle = "Berechtigungsdetails";
        overlayPermissionLabel = "Overlay-Genehmigung";
        overlayPermissionText = "Um die kostenlose Funktion Anrufererkennung zu benutzen, m\u00fcssen wir nach der Overlay-Genehmigung fragen. Nach Erteilung der Genehmigung einfach Zur\u00fcck dr\u00fccken.";
        changesSavedText = "\u00c4nderungen gespeichert";
        useLocationSearchText = "Verwenden Sie Ihren Standort, um die Suchergebnisse zu verbessern";
        allPermissionsRequiredText = "Um Anrufererkennungsfunktionen zu aktivieren, m\u00fcssen alle Berechtigungen erteilt werden. M\u00f6chten Sie die Berechtigungseinstellungen \u00e4ndern?";
        enableOneScreenText = "Bitte aktivieren Sie mindestens einen weiteren Anrufererkennungsbildschirm, um diese Funktion zu nutzen.";
        dontAskAgainLabel = "Nie mehr nachfragen";
        callBlockingTitle = "Anrufblockierung";
        manageBlockedNumbersLabel = "Blockierte Nummern verwalten";
        // manageNumbersThatLabel and blocksForYouLabel are two halves of one sentence with a name
        // between them; manageNumbersBlockedByFormat holds the same sentence as one %s format.
        manageNumbersThatLabel = "Die Nummern verwalten, die";
        blocksForYouLabel = "blockiert f\u00fcr dich";
        manageNumbersBlockedByFormat = "Verwalte die Nummern, die %s f\u00fcr dich blockiert";
        blockedNumbersLabel = "Blockierte Nummern";
        callLogLabel = "Anruferprotokoll";
        selectCountryLabel = "Land w\u00e4hlen";
        whatToBlockLabel = "Was soll blockiert werden";
        howToBlockLabel = "Wie wird blockiert";
        myBlockedNumbersLabel = "Meine blockierten Nummern";
        hiddenNumbersLabel = "Unterdr\u00fcckte Nummern";
        internationalNumbersLabel = "Internationale Nummern";
        addManuallyLabel = "Manuell hinzuf\u00fcgen";
        hiddenNumberCallersText = "Anrufer, die ihre Nummer unterdr\u00fccken";
        differentCountryCodeText = "Anrufer mit einer anderen L\u00e4ndervorwahl als deine eigene";
        myListLabel = "Meine Liste";
        myContactsLabel = "Meine Kontakte";
        blockPrefixLabel = "Vorwahl blockieren";
        blockNumbersStartingText = "Nummern blockieren, die anfangen mit:";
        enterPrefixLabel = "Vorwahl eingeben";
        filterByCountryText = "Land oder Nummer filtern";
        blockNumberLabel = "Nummer blockieren";
        enterNumberLabel = "Nummer eingeben";
        searchByCountryLabel = "Suche nach Land";
        waitLabel = "Bitte warten...";
        blockContactCallsLabel = "Anrufe von Kontakten blockieren";
        prefixLabel = "Vorwahl";
        manualLabel = "Manuell";
        contactLabel = "Kontakt";
    }
}
