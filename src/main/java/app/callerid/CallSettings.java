package app.callerid;

import android.content.Context;

import java.util.Locale;

/**
 * The SDK's texts. getInstance picks the table of the device language (German, Italian, Lithuanian;
 * English otherwise); StringResourcesBase holds the English defaults every table starts from.
 */
public class CallSettings {

	private static StringResourcesBase strings;
	private static String stringsLanguage;

	/**
	 * The context is not read; the language comes from Locale.getDefault on every call, so a
	 * locale change builds a fresh table next time. All callers share the returned object, so
	 * writing to its fields changes the text for every screen.
	 */
	public static synchronized StringResourcesBase getInstance(Context context) {
		String language = Locale.getDefault().getLanguage();
		if (strings == null || !language.equals(stringsLanguage)) {
			StringResourcesBase table;
			// Only the language code is compared, so every region of a language, such as de-AT and
			// de-CH, gets the same table.
			if ("de".equals(language)) {
				table = new CallerIdStrings();
			} else if ("it".equals(language)) {
				table = new CallerIdStrings2();
			} else if ("lt".equals(language)) {
				table = new LithuanianStrings();
			} else {
				table = new StringResourcesBase();
			}
			// Must follow construction: the screen names copy the table's texts as set once its
			// constructor has run. Skipping it leaves those names null.
			table.joinScreenNames();
			strings = table;
			stringsLanguage = language;
		}
		return strings;
	}

	/**
	 * get and getStrings are plain aliases of getInstance.
	 */
	public static StringResourcesBase get(Context context) {
		return getInstance(context);
	}

	public static StringResourcesBase getStrings(Context context) {
		return getInstance(context);
	}

	public static class StringResourcesBase {

		/**
		 * Fields stay public and non-final because a table overwrites them, and joinScreenNames
		 * copies whatever is set when it runs.
		 */
		public String discoverCallerTitle = "SEE WHO IS CALLING";
		public String spamAlertsText = "Don't worry! We will identify spam calls!";
		public String whoIsCallingTitle = "WHO IS CALLING";
		public String whoIsCallingDescription = "Get free facts about whoever calls you at once - even when the caller is not one of your contacts.";
		public String callLogPermissionText = "With this permission the app can read your phone's call log to identify the numbers.";
		public String callLogPermissionName = "Call log";
		public String stayInformedTitle = "STAY BETTER INFORMED";
		public String contactCallInfoText = "Easily see information about calls with your contacts. You also get statistics and more.";
		public String betterServiceTitle = "WANT A BETTER SERVICE?";
		public String locationQuestion = "Can we see your location?";
		public String thanksTitle = "THANK YOU!";
		public String continueLabel = "Continue";
		public String understoodLabel = "OK, got it";
		public String goodMorning = "Good morning";
		public String goodAfternoon = "Good afternoon";
		public String goodNight = "Good evening";
		public String callBackLabel = "Call back";
		public String quickReplyText = "Send a quick reply, choose from several";
		public String addCallerToContactsText = "Add the caller to your contacts";
		public String sendSmsLabel = "Send SMS";
		public String changeSettingsLabel = "Change settings";
		/**
		 * XX:XX and YY:YY are literal tokens; a translation must keep both exactly as written.
		 */
		public String sunTimesText = "Today the sun rises at XX:XX and sets at YY:YY";
		public String summaryLabel = "Summary";
		public String lastCallLabel = "Last call";
		public String tapToCallText = "Tap to call this number";
		public String tapToViewMapText = "Tap to view the map";
		public String tapToEmailText = "Tap to send an e-mail";
		public String tapToViewMoreText = "Tap to see more";
		public String tapToReturnToCallText = "Tap to return to the call";
		public String editContactLabel = "Edit contact";
		public String alternativeBusinessLabel = "Alternative businesses";
		public String dataLabel = "Data";
		public String adPersonalizationTitle = "Ad personalisation";
		public String adPersonalizationText = "See ads that are more relevant to you.";
		public String deleteDataTitle = "Delete data & content";
		public String deleteDataText = "Remove all data & content from this app. Note that this resets the app and deletes all data.";
		public String personalizeAdsQuestion = "Personalise ads?";
		public String personalizeAdsText = "If you continue, you can change your preferences for personalised ads.";
		public String deleteConfirmText = "Are you sure? If you continue, all data & content will be deleted. We can then no longer offer you our services. To keep using the app you would have to turn this option on again.";
		public String deleteLabel = "DELETE";
		public String preparingAppText = "Preparing the app...";
		public String preparingTermsText = "Preparing the terms...";
		public String thanksForDownloadText = "Thank you for downloading this app.";
		public String acceptTermsIntro = "For the app to work, please accept the following terms of use.";
		public String noDataCollectionText = "This app will not collect or use any data that could identify you as a person in any way.";
		public String euRegulationText = "Due to new EU regulations we have updated our terms.";
		public String reviewAcceptText = "Please read and accept them to keep using this app.";
		public String acceptTermsRequired = "Please accept the terms of use for this app to work.";
		public String tryAgainLabel = "Try again";
		public String continueUpper = "CONTINUE";
		/**
		 * acceptWord and acceptLabel hold the same text as separate fields, so a table can
		 * translate each differently. The same goes for continueSecondary, callMadeLabel and
		 * noAnswerFeatureLabel against their twins.
		 */
		public String acceptWord = "accept";
		public String acceptLabel = "accept";
		/**
		 * ### is a literal token, as also in callBackNumberText and spamShareSmsText; translations
		 * must keep it.
		 */
		public String errorRetryText = "Error: ### - Try again.";
		public String licensesLabel = "Licences";
		/**
		 * All seven counters carry the literal token xxx and end in ": ". Translations must keep
		 * both.
		 */
		public String callCountTodayLabel = "Calls with xxx today: ";
		public String callCountWeekLabel = "Calls with xxx this week: ";
		public String callCountMonthLabel = "Calls with xxx this month: ";
		public String callMinutesTodayLabel = "Call minutes with xxx today: ";
		public String callMinutesWeekLabel = "Call minutes with xxx this week: ";
		public String callMinutesMonthLabel = "Call minutes with xxx this month: ";
		public String callMinutesTotalLabel = "Call minutes with xxx in total: ";
		public String weatherClear = "Clear";
		public String weatherCloudy = "Cloudy";
		public String weatherFog = "Foggy";
		public String weatherMisty = "Misty";
		public String weatherFreezing = "Freezing";
		public String weatherRainy = "Rainy";
		public String weatherSnowy = "Snowy";
		public String weatherStormy = "Stormy";
		public String weatherWindy = "Windy";
		public String weatherUnknown = "Unknown";
		public String swipeToStartText = "Swipe to start right away!";
		public String getMoreInfoLabel = "Be better informed";
		public String easyInfoText = "Easily see information about calls with your contacts. See statistics and more as well.";
		public String canAccessContactsQuestion = "Can we access your contacts?";
		public String continueSecondary = "Continue";
		public String whoIsCallingQuestion = "Who is calling?";
		public String instantInfoText = "Get free data about who is calling you right now - even when the caller is not in your contacts.";
		public String canManageCallsQuestion = "Can we manage calls?";
		public String whoIsNearbyQuestion = "Who is nearby?";
		public String nearbyContactsText = "See in real time whether your contacts are nearby.";
		public String canSeeLocationQuestion = "May we see your location?";
		public String newFeatureCallerIdTitle = "New caller ID feature";
		public String tryCallerIdLabel = "Try caller ID";
		public String noThanksLabel = "No thanks";
		/**
		 * %s is a Java format specifier. A translation must keep exactly one, and any literal
		 * percent sign must become %% once the text goes through String.format.
		 */
		public String newFeatureText = "A new feature lets %s identify calls for you";
		public String appIdentifiesCallerText = "%s identifies calls for you";
		public String allowLabel = "Allow";
		public String denyLabel = "Deny";
		public String phoneSpamLabel = "SPAM caller";
		public String searchResultLabel = "Search result";
		public String unknownContactLabel = "Unknown contact";
		public String writeEmailLabel = "Write e-mail";
		public String setReminderLabel = "Set reminder";
		public String removeAdsLabel = "Remove ads";
		public String contactWhatsappLabel = "Contact via WhatsApp";
		public String contactSkypeLabel = "Contact via Skype";
		public String searchGoogleLabel = "Search with Google";
		public String notifyFriendsLabel = "Warn your friends";
		public String alternativesLabel = "Alternatives";
		public String detailsLabel = "Details";
		public String patronizedLabel = "Sponsored";
		public String installLabel = "Install";
		public String endCallLabel = "END CALL";
		public String identifyContactLabel = "Identify contact";
		public String enterNameLabel = "Enter name";
		public String cancelLabel = "Cancel";
		public String reminderLabel = "Reminder";
		public String callBackNumberText = "Call back ###";
		public String avoidSpamText = "Avoid spam calls";
		/**
		 * Ends open after ": ", and ### sits inside the first sentence; translations must keep
		 * both.
		 */
		public String spamShareSmsText = "Hi, I wanted to let you know that I get spam calls from this number: ###\n\nIf you want spam alerts, download this caller ID app: ";
		public String contactShareSmsText = "Hi, I want to share this contact with you. Tap the attachment to save the contact.\n\nDownload CIA to identify unknown numbers: ";
		public String contactSuggestionLabel = "Contact suggestion";
		public String undoLabel = "Undo";
		public String numberBlockedText = "The number is blocked";
		public String numberUnblockedText = "The number is not blocked";
		public String reminderActivatedText = "Reminder is set";
		public String chooseTimeLabel = "Choose a time";
		public String fiveMinutesLabel = "5 minutes";
		public String thirtyMinutesLabel = "30 minutes";
		public String oneHourLabel = "1 hour";
		public String customTimeLabel = "Custom time";
		public String cantTalkCallBackText = "Can't talk now, I'll call you back later";
		public String cantTalkSmsText = "Can't talk now, please send an SMS";
		public String onMyWayText = "On my way ...";
		public String customMessageLabel = "Custom message";
		public String smsLabel = "SMS";
		public String dragLabel = "Drag";
		public String dismissLabel = "Dismiss";
		public String readMoreLabel = "Read more";
		public String blockContactQuestion = "Do you really want to block this contact?";
		public String noResultsNetworkText = "No information available - poor network coverage.";
		public String privateNumberText = "Private number...";
		public String searchingText = "Searching...";
		public String callCompleteLabel = "Call ended";
		public String noAnswerLabel = "No answer";
		public String otherLabel = "Others";
		public String callAgainLabel = "Call again";
		public String callNowLabel = "Call";
		public String saveLabel = "Save";
		/**
		 * ##1 is its own token, not ###; keep it exactly.
		 */
		public String missedCallAtText = "Missed call at: ##1";
		public String contactSavedText = "Contact saved.";
		public String newContactLabel = "New contact";
		public String sendLabel = "Send";
		public String foundInLabel = "Found in";
		public String foundInContactsLabel = "Found in contacts";
		public String writeReviewOptionalLabel = "Write a review (optional)";
		public String writeReviewLabel = "Write a review";
		public String reviewSentText = "Review sent. Thank you!";
		public String rateCompanyLabel = "Rate the company";
		public String settingsLower = "Settings";
		public String callerIdSettingsTitle = "Caller ID settings";
		public String missedCallLabel = "Missed call";
		public String missedCallFeatureText = "Caller ID of a missed call with several options for contact information.";
		public String callMadeLabel = "Call ended";
		public String outgoingCallFeatureText = "Caller ID of an ended call with several options for contact information.";
		public String noAnswerFeatureLabel = "No answer";
		public String noAnswerFeatureText = "Caller ID of an unanswered call with several options for contact information.";
		public String realtimeCallerIdTitle = "Real-time caller ID";
		public String identifyAnyCallerText = "Identify callers - even those not in your phone contacts.";
		public String extrasLabel = "Extras";
		public String showCallerIdContactsText = "Show caller ID for contacts from the phone book";
		public String realtimeLocationTitle = "Position of the real-time caller ID";
		public String locationLabel = "Position";
		public String topLabel = "Top";
		public String centerLabel = "Middle";
		public String bottomLabel = "Bottom";
		public String aboutLabel = "About";
		public String readTermsText = "Read the terms and the privacy policy";
		public String versionLabel = "Version";
		public String currentScreenLabel = "Current screen";
		public String changesApplyText = "The changes will take effect shortly";
		public String noteLabel = "Please note";
		public String realtimeRequiresOtherText = "Real-time caller ID can only be on when at least one other caller ID feature is on.";
		public String unknownCallerLabel = "Unknown caller";
		public String nonContactCallerText = "Caller ID of an ended call from a number not in your contact list, with several options for contact information.";
		public String reportProblemLabel = "Report a problem";
		public String freeCallerIdTitle = "Free caller ID";
		/**
		 * Starts lower case mid-sentence, as freeCallerIdEulaText does, so it reads correctly only
		 * after the text shown before it.
		 */
		public String freeCallerIdIntroText = "now gives you free caller ID. Numbers not in your phone contacts are identified too. Information is shown during and after calls. You can adjust everything as you wish.\n\nCaller ID can be turned on or off in the settings at any time.\n\nRead the terms and the privacy policy";
		public String welcomeToText = "Welcome to %s";
		public String callerIdWelcomeText = "%s identifies callers for you - even those not in your contact list. The caller ID shows as a popup during and after calls.\n\nYou can change the caller ID screens as you like in the settings.\n\nBy using this service you agree to the EULA and the privacy policy.\n\nEnjoy!";
		public String settingsLabel = "Settings";
		public String freeCallerIdEulaText = "now gives you free caller ID. Numbers not in your phone contacts are identified too. Information is shown during and after calls. You can adjust everything as you wish.\n\nBy using this service you agree to the EULA and the privacy policy (with information on cookies).\n\nIf you do not agree, please turn Caller ID off in the settings.";
		public String blockLabel = "Block";
		public String mapLabel = "MAP";
		public String likeLabel = "LIKE";
		public String unknownContactTitle = "Unknown contact";
		public String editPhoneInfoText = "Edit the information on the phone number:";
		public String helpIdentifyText = "Help others identify this number";
		public String sureHelpText = "Sure - happy to help!";
		public String thanksHelpText = "Thanks for your help!";
		public String businessNumberLabel = "Business number";
		public String categoryLabel = "Category";
		public String businessNameLabel = "Company name";
		public String saveUpper = "SAVE";
		public String firstNameLabel = "First name";
		public String lastNameLabel = "Last name";
		public String addressLabel = "Address";
		public String postalCodeLabel = "Postal code";
		public String cityLabel = "City";
		public String fillAllFieldsText = "Please fill in all fields";
		public String dontShowAgainNumberText = "Do not show this screen again for this number";
		public String acceptButton = "Okay";
		public String permissionsRequiredText = "To use all features of the app, the following permissions are needed:";
		public String permissionDetailsTitle = "Permission details";
		public String overlayPermissionLabel = "Overlay permission";
		public String overlayPermissionText = "To use the free caller ID feature we must ask for the overlay permission. After granting it, just press Back.";
		public String changesSavedText = "Changes saved";
		public String useLocationSearchText = "Use your location to improve search results";
		public String allPermissionsRequiredText = "To turn on caller ID features, all permissions must be granted. Do you want to change the permission settings?";
		public String enableOneScreenText = "Please turn on at least one other caller ID screen to use this feature.";
		public String dontAskAgainLabel = "Never ask again";
		public String callBlockingTitle = "Call blocking";
		public String manageBlockedNumbersLabel = "Manage blocked numbers";
		/**
		 * manageNumbersThatLabel and blocksForYouLabel are the halves around the %s of
		 * manageNumbersBlockedByFormat. A translation must change both forms to stay consistent.
		 */
		public String manageNumbersThatLabel = "Manage the numbers that";
		public String blocksForYouLabel = "blocks for you";
		public String manageNumbersBlockedByFormat = "Manage the numbers %s blocks for you";
		public String blockedNumbersLabel = "Blocked numbers";
		public String callLogLabel = "Call log";
		public String selectCountryLabel = "Choose country";
		public String whatToBlockLabel = "What to block";
		public String howToBlockLabel = "How to block";
		public String myBlockedNumbersLabel = "My blocked numbers";
		public String hiddenNumbersLabel = "Hidden numbers";
		public String internationalNumbersLabel = "International numbers";
		public String addManuallyLabel = "Add manually";
		public String hiddenNumberCallersText = "Callers who hide their number";
		public String differentCountryCodeText = "Callers with a country code other than your own";
		public String myListLabel = "My list";
		public String myContactsLabel = "My contacts";
		public String blockPrefixLabel = "Block prefix";
		public String blockNumbersStartingText = "Block numbers starting with:";
		public String enterPrefixLabel = "Enter prefix";
		public String filterByCountryText = "Filter by country or number";
		public String blockNumberLabel = "Block number";
		public String enterNumberLabel = "Enter number";
		public String searchByCountryLabel = "Search by country";
		public String waitLabel = "Please wait...";
		public String blockContactCallsLabel = "Block calls from contacts";
		public String prefixLabel = "Prefix";
		public String manualLabel = "Manual";
		public String contactLabel = "Contact";
		public String goToAppLabel = "Go to the app";
		public String permissionsExplanationLabel = "Permissions explained";

		// Names the screens read; each takes the text of the table field it stands for.
		public String statusSearching;
		public String statusNoResult;
		public String dragText;
		public String dismissText;
		public String unknownCallerName;
		public String unknownName;
		public String privateName;
		public String spamName;
		public String blockingTitle;
		public String headerTitle;
		public String callLogTitle;
		public String missedCallTitle;
		public String selectCountryTitle;
		public String howToBlockTitle;
		public String hiddenNumbersTitle;
		public String hiddenNumbersSubtitle;
		public String internationalNumbersTitle;
		public String internationalNumbersSubtitle;
		public String myListTitle;
		public String addManualTitle;
		public String searchHint;

		// Screen texts no table translates.
		public String defaultName = "Unknown";
		public String placeholderName = "Unknown";
		public String hiddenName = "Hidden number";
		public String withheldName = "Withheld number";
		public String unavailableName = "Number unavailable";
		public String blockedName = "Blocked number";
		public String contactsDataSource = "Contacts";
		public String callContentDescription = "Call";

		/**
		 * Protected, so code outside the package gets a table only through getInstance, which also
		 * runs joinScreenNames.
		 */
		protected StringResourcesBase() {
		}

		/**
		 * Copies references once, so changing a table field later does not change these names.
		 * headerTitle and blockingTitle both take callBlockingTitle.
		 */
		void joinScreenNames() {
			statusSearching = searchingText;
			statusNoResult = noResultsNetworkText;
			dragText = dragLabel;
			dismissText = dismissLabel;
			unknownCallerName = unknownCallerLabel;
			unknownName = unknownContactLabel;
			privateName = privateNumberText;
			spamName = phoneSpamLabel;
			blockingTitle = callBlockingTitle;
			headerTitle = callBlockingTitle;
			callLogTitle = callLogLabel;
			missedCallTitle = missedCallLabel;
			selectCountryTitle = selectCountryLabel;
			howToBlockTitle = howToBlockLabel;
			hiddenNumbersTitle = hiddenNumbersLabel;
			hiddenNumbersSubtitle = hiddenNumberCallersText;
			internationalNumbersTitle = internationalNumbersLabel;
			internationalNumbersSubtitle = differentCountryCodeText;
			myListTitle = myListLabel;
			addManualTitle = addManuallyLabel;
			searchHint = searchByCountryLabel;
		}
	}

	/**
	 * Many texts here repeat StringResourcesBase fields, such as deleteDataText and
	 * preparingAppText. Editing one copy leaves the other unchanged, and getInstance never returns
	 * this class.
	 */
	public static class ConsentStrings {

		public String dataHeader = "Data";
		public String adPersonalizationTitle = "Ad personalisation";
		public String adPersonalizationDescription = "See ads that are more relevant to you.";
		public String deleteDataTitle = "Delete data & content";
		public String deleteDataDescription = "Remove all data & content from this app. Note that this resets the app and deletes all data.";
		public String customizeAdsDialogTitle = "Personalise ads?";
		public String customizeAdsDialogMessage = "If you continue, you can change your preferences for personalised ads.";
		public String deleteDataDialogMessage = "Are you sure? If you continue, all data & content will be deleted. We can then no longer offer you our services. To keep using the app you would have to turn this option on again.";
		public String deleteButton = "DELETE";
		public String cancelButton = "CANCEL";
		public String preparingAppText = "Preparing the app...";
		public String preparingTermsText = "Preparing the terms...";
		public String thanksForDownloadingText = "Thank you for downloading this app.";
		public String acceptTermsText = "For the app to work, please accept the following terms of use.";
		public String noPersonalDataText = "This app will not collect or use any data that could identify you as a person in any way.";
		public String termsUpdatedText = "Due to new EU regulations we have updated our terms.";
		public String reviewTermsText = "Please read and accept them to keep using this app.";
		public String acceptToContinueText = "Please accept the terms of use for this app to work.";
		public String retryButton = "Try again";
		public String declineButton = "DECLINE";
		public String continueButton = "CONTINUE";
		public String acceptButton = "accept";
		public String acceptLabel = "accept";

		protected ConsentStrings() {
		}
	}
}
