/*
 * Shows a scrollable list of 27 entries with a detail view for each one, and lets the user order
 * an entry for themselves or send it as a gift to a phone number. The titles, descriptions, codes
 * and icon names are parallel arrays, and `selectedIndex` indexes all of them. Pointer and key
 * input go through `onPointer` and `onKey`, which drive the `state` gesture machine, flip
 * `detailMode` through `toggleDetail` and replace `stateToken` after each visible change. `paint`
 * draws whichever mode is active. The order flow runs through `showOrderDialog`, then `setState`
 * for the chosen button, `onCommand` for the typed number and finally `onFocus` for the reported
 * outcome.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GameListScreen extends BaseScreen {

	/**
	 * Row shown as highlighted, or -1 for none. A tap, the arrow keys or the slide into detail
	 * mode set it, and the detail view, title and order code all read it.
	 */
	private volatile int selectedIndex;
	private volatile boolean detailMode;
	/**
	 * Pixels the list has been scrolled down. Dragging keeps it between 0 and listContentHeight -
	 * listHeight.
	 */
	private volatile int scrollOffset;
	/**
	 * Gesture state: 0 idle, 1 order button held, 2 back button held, 3 dragging the list, 4
	 * dragging the detail text, 5 holding the detail order tile. A release always returns it to 0,
	 * and any value without its own case falls to the default branch.
	 */
	private int state;
	/**
	 * Each row of the list shows one of these titles, and the detail header shows the selected
	 * one; the other arrays use the same index.
	 */
	private String[] gameTitles = { "Diamenty Atlantydy", "Owocowe Bąbelki",
			"Zwierzaki Atakują", "Operacja Rzeka", "Roślinki vs Duchy",
			"Magiczny Totem", "Wojna Czołgów", "Bombki Mikołaja",
			"Odpicuj Furę", "Diamenty", "Magiczna Rybka", "MissWapster",
			"Pyton Super Wąż", "SuperDetektor", "Moja Rybka",
			"PiardoFon", "Kreatorka Mody", "Żywa Woda",
			"Wojownicy z Ulicy", "MobiŚciąga", "Data Śmierci", "Strip Rentgen",
			"Rentgen", "Prezentofon", "Wuwuzela", "Test Zdrady", "Roślinki vs Robale" };
	private String[] gameDescriptions = {
			"Jedna z najlepszych gier dekady powraca w niesamowitej fabularnej odsłonie! Dzięki Twojej wyjątkowej zdolności do wyłuskiwania drogich kamieni masz okazję uczestniczyć w ściśle tajnej ekspedycji. Wraz z archeologiem Archi przemierzysz cały świat w poszukiwaniu fragmentów mapy wskazującej drogę do... zaginionej Atlandyty! Wielka przygoda czeka na Ciebie, wystarczy zainstalować grę :)",
			"Bąbelki od wielu lat cieszą ludzi i nigdy się nie nudzą. Czym nasza wersja różni się od innych tego typu gier? Po pierwsze - jest naprawdę KOLOROWA. Nie można oderwać wzroku! Po drugie - oferujemy Ci aż trzy tryby rozgrywki oraz wiele urozmaiceń, których nie znajdziesz u konkurencji - czaszki, supermoce, ranking... trofea! A po trzecie - nasza gra jest ZA DARMO! Tak, tak, to nie żart, to wszystko dzieje się naprawdę. Pobierz Bąbelki już teraz!",
			"Już nie tylko zajączek jest wkurzony. Także skunks, królik, żółw i jeżyk oraz wiewióra mają ochotę przyfasolić niedźwiedziowi! Zwierzaki w lesie podnoszą głowy! Podnoszą, patrzą z tęsknotą w niebo i marzą o tym, żeby polecieć wysoko do góry, a potem spaść z impetem prosto na głowy cholernych, panoszących się wszędzie misiów. Pomóż zwierzakom osiągnąć spokój w lesie, a przy okazji zapewnij sobie bombową zabawę!",
			"To chyba Nil... albo Amazonka! Nie wiadomo, gdzie są jej źródła, bo nikt tam jeszcze nie dotarł. Rzeka patrolowana jest przez przyjaznych Indian w swoich kanoe, które nazywają dla niepoznaki Apache, Black Hawk, Schleswig-Holstein... No i jesteś Ty, w środku swojego samolotu turystycznego PZL MUCHA przypadkiem wyposażonego w szybkostrzelne działka. Z jakiego powodu się tu znajdujesz? Też nie wiadomo. Jedno jest pewne - u celu czeka odpowiedź na te i inne pytania!",
			"Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi duchami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić duchy z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!",
			"Ponad SZEŚĆ TYSIĘCY ZŁ za uncję! Tak się przedstawia obecnie cena złota na rynkach. Chyba warto go trochę poszukać? W Magicznym Totemie na każdej planszy stoi złoty posążek - tytułowy Totem. Musisz go tylko zdobyć - ostrożnie, pomalutku usuwając niepotrzebne elementy z planszy. Pobierz za darmo Magiczny Totem, a jeszcze dziś wieczór będziesz OBRZYDLIWIE BOGATY...",
			"Już teraz możemy powiedzieć to wprost - najwspanialsza gra roku 2011! Dajemy Ci coś, czego nie potrafi zapewnić rzekomo potężna ewolucja, dajemy Ci coś o czym każdy śni po nocach - zamieniamy Cię w CZOŁG! Pobierz grę, wystaw lufę, zakasaj gąsienice i rusz do wspaniałej walki pancernej o losy Europy i świata.",
			"Specjalnie dla Was Święty Mikołaj przygotował niespodziankę i obiecał, że NIE BĘDZIE PREZENTÓW, dopóki mu nie pomożesz! Fajnie, co? Nie dość, że sprzątanie pokoju, że mycie okien, trzepanie dywanów, świąteczne zakupy, pomoc w kuchni, dekorowanie choinki, to jeszcze trzeba pomóc Dziadowi... Co jest do zrobienia? Porządki w bombkach! Na pewno będzie kolorowo, będzie świątecznie i... no po prostu BOMBASTYCZNIE! Pobierz grę i zacznij Święta!",
			"Co robić by dziewczęta smukłe i godziwie obdarzone przez naturę częściej patrzyły na Ciebie przychylnym wzrokiem? Odstaw kaszlaka na śmietnik (najlepiej po zmroku) i kopsnij się na wózek marzeń. Od dzisiaj tuning to Twoje drugie imię, a pierwsze - LANS! Niech producenci aluminium liżą Ci stopy, a fabryka laminatu stanie pod Twoim domem. Stwórz taką furkę by Colin błagał Cię o kluczyki. Zostań władcą szos, pogromcą zakrętów i postrachem serpentyn! Oprócz tej gry NIC więcej do życia Ci nie potrzeba! Cały świat motoryzacji zamknęliśmy w tej jednej aplikacji!",
			"Diamonds are men's best friends - w wolnym tłumaczeniu oznacza to: Człowieku ratuj się! Nigdy już nie przestaniesz grać! Diamenty to rozrywka ostateczna, prosta i niegłupia zarazem. Na czym to polega? Na tym do czego tak nie mogła zagonić Cie mama - układaniu! Tylko tyle i aż tyle! Przygotowaliśmy dla Ciebie dwa typy rozgrywki - normalny i... nienormalny czyli czasowy. Jeśli chcesz poznać je lepiej - zagraj!",
			"Wspaniały magiczny staw czeka na Twoje rozkazy. Tu wszystko możesz wyczarować, zaczarować, a na pewno nic nie może Cię ROZczarować! Pobierz grę i zobacz, że magia istnieje naprawdę. Tylko od Ciebie zależy jaki świat stworzysz. Ty tu czarujesz :)",
			"Dziewczyny, to gra specjalnie dla nas! Przygarnij na komórkę swoją własną Miss, a potem towarzysz jej na każdym kroku życia - karm, chodź razem z nią na zakupy, szukaj pracy, doskonal umiejętności i wykonuj rozmaite zadania, dzięki którym Twoja Miss będzie lepsza! NOWOŚĆ! W najnowszej wersji gry możesz zagrać w sieci. Sprawdź jak wyglądają inne MISSki, wygrywaj konkursy piękności!",
			"Twój najlepszy przyjaciel powrócił! Wygłodniały, zabiedzony, ale wciąż z tym samym błyskiem w oku. Pyton. Super Wąż. Jest tu i znowu chce się bawić. Chce zajadać jabłka, biegać... sorry - sssunąć po ogrodzie, wyginać się na lewo i prawo. Przygarnij Pytona zupełnie za darmo. Zostaw wszystkie nudne zajęcia i oddaj się prokrastynacji! (łac.: zabawa wężem)",
			"Pobierz ZA DARMO detektor, który odmieni Twoją komórkę i Twoje życie. SuperDetektor to aplikacja dostępna do tej pory tylko agencjom wywiadowczym. Po raz pierwszy w historii udostępniona cywilom. Wyposażymy Cię w: Wykrywacz kłamstw, Alkomat, Miernik Smrodu, Skaner Zjawisk Paranormalnych, Analizator oddechu, Tester MIŁOŚCI, Daktyloskop oraz... SEKS-Test! Aż osiem samodzielnych aplikacji w jednej. I to za darmo! Szaleństwo! Ściągnij SuperDetektor, zdobywaj bezkarnie poufne informacje. Szybko, nim zrobią to Twoi znajomi!!!",
			"Akwarium w Twoim telefonie! Gratulacje! Właśnie w spadku otrzymujesz niewielki staw, gdzie będziesz hodować rybki. To świetna zabawa - opiekuj się rybami, karm, urządzaj dla nich dno, a w wolnych chwilach - wędkuj :)",
			"Zabaw sie z Piardofonem! Dzięki naszej aplikacji zrobisz znajomym wspaniałe psikusy! Żarty, nie bedą może wyszukane ale za to śmieszne! A o to przecież chodzi! Piardofon wspaniale pierdzi, beka a czasem puści nawet pawia! Może to zrobić z ukrycia! Wystarczy, że ustawisz czas po jakim odtworzy wybrany dźwięk! Wystarczy teraz położyć telefon i czekać na efekty! NOWOŚĆ! Wprowadziliśmy możliwość wysyłania pierdzących MMSów! Aby wysłać komuś wybranego piarda, po prostu podaj jego numer! Będzie w szoku!",
			"Wejdź w kolorowy świat mody, pełen blichtru, błysku fleszów i sławy. Od dzisiaj wszystko Twoje marzenia ciuchowe mogą się spełnić jak za dotknięciem czarodziejskiej różdżki! Możesz tworzyć dowolną ilość wyśnionych kreacji, na tysiące sposobów modyfikować każdą część ubioru, tworzyć dowolne makijaże, zmieniać opaleniznę modelek... A to dopiero początek! Wystawiaj swoje kreacje do rywalizacji z innymi kreatorkami, sprzedawaj swoje ciuchy i zarabiaj na tym kasę, rozmawiaj z graczami oraz zdobywaj TROFEA! Możliwości gry są praktycznie nieograniczone, więc już teraz rozpocznij swoją wielką przygodę z modą, a kto wie, może to właśnie Ty zostaniesz największą kreatorką mody XXI wieku?",
			"Żywa woda ma naprawdę niesamowite możliwości, postawi na nogi Twojego skostniałego Androida. Zobacz jak może zmienić się Twój telefon - jak za dotknięciem czarodziejskiej różdżki ekran rozbłyśnie się feerią barw i zacznie przyjemnie falować z każdym dotykiem, a od czasu do czasu spadną nań krople deszczu! Tylko z naszą aplikacją Twoje tapety zyskają nie trzeci, a czwarty wymiar - staną się cudownie animowane!",
			"Wojownicy z Ulicy to gra oficjalnie zatwierdzona przez Ministerstwo Reedukacji jako najlepszy wentyl bezpieczeństwa. Gdy dostajesz szału bo nauczyciel, bo mama, bo kanar, bo kelner, bo cokolwiek - daj upust swoim emocjom w grze! Stwórz postać podobną do siebie, wyjdź na ulicę i zacznij naparzać innych. Ustawki nigdy nie były tak łatwe! Twój cel to wychować wojownika niezwyciężonego, przed którym drżą pylony Mostu Siekierkowskiego i silosy Zakładów Petrochemii Płock. Więc co? Koniec tej gadki, czas zakasać rękawy i obić komuś... przekonać kogoś do swoich racji!",
			"Oddajemy w Twoje ręce potężne narzędzie oznaczające definitywny koniec Twoich bolączek z językiem polskim. Dzięki MobiŚciądze będziesz mieć więcej czasu dla siebie. Aplikacja zapewnia Ci kompleksową wiedzę nie tylko z zakresu obowiązkowych książek (streszczenia!), ale również ich autorów (biografie), epok i motywów literackich. Pozostaje nam życzyć Ci samych pozytywnych ocen, oczywiście zdobytych dzięki MobiŚciądze!",
			"Upływa szybko życie, za dzień, za rok, za chwilę... No właśnie, kiedy dokładnie? Chyba każdy chciałby poznać tę najważniejszą (a niewątpliwie ostatnią) datę w swoim życiu. Czy trzeba iść do wróżki? A może do jasnowidza? Nic z tych rzeczy! Wypełnij ten wyjątkowy TEST ŚMIERCI. Nie ma obecnie lepszej metody by poznać odpowiedź na pytanie ile czasu Ci jeszcze zostało. Odpowiedz na kilkanaście specjalistycznych pytań i poznaj prawdę o SOBIE. Ona tu jest, musisz ją tylko odsłonić... Twoja DATA ŚMIERCI.",
			"Zrób zdjęcie Strip Rentgenem i zobacz co znajomi noszą pod ubraniem ;). Już nic się nie ukryje przed Twoim wzrokiem! Pokaż znajomym, że wiesz, co ukrywają przed światłem. Będą zszokowani! Dodaliśmy 'filtry' fotograficzne wykrywające broń, implanty, bieliznę i wiele innych. Wykorzystaj je i strzelaj odjechane fotosy!",
			"Rentgen w Twoim telefonie! Chcesz zabłysnąć w towarzystwie?! Już teraz zmień za DARMO swoją komórkę w Rentgen! Prześwietlaj swoich znajomych! Bedą wprost zszokowani! Dodaliśmy nowe super zdjęcia! Śruby w kolanie, pęknięte kości, czipy w głowie i wiele więcej! Sprawdź teraz, wspaniała zabawa i ubaw gwarantowane!",
			"Nareszcie koniec rozterek! Koniec z nieprzespanymi nocami, koniec z nadkwasotą, już dość! Nie musisz nigdy więcej zastanawiać się jaki prezent wybrać bliskim. Prezentofon to aplikacja wyposażona niemalże w sztuczną inteligencję, która za pomocą skomplikowanych równań zaproponuje idealnie skrojony prezent dla wybranej przez Ciebie osoby. Odpowiedz na kilka pytań dotyczących tego, kogo chcesz obdarować, a po chwili otrzymasz szczegółową propozycję.",
			"Dżambo! (afr.: cześć!) Jestem Twoją wuwuzelą. Przyjechałam prosto z RPA do braci z Polska. Będę służyć Ci dzień i noc, będę dawać jedyne niepowtarzalne wuwuzelowe dźwięki, najgłośniejsze na świecie! Noś mnie zawsze ze sobą, dmuchaj we mnie na meczach, urodzinach, stypach, w chwilach uniesień towarzyskich, albo po prostu zawsze!",
			"Zdrada to poważna sprawa, więc lepiej nie pozostawiać jej domysłom i poszlakom. Lepiej poradzić się specjalisty. Tak się przypadkowo składa, że mieliśmy doskonałego specjalistę od zdrady. Już nie mamy, bo zaszyliśmy go w specjalnej aplikacji. Pobierz ją teraz, za darmo, a specjalista przy pomocy zestawu specjalistycznych pytań bezbłędnie sprawdzi czy Twój partner to... ZDRAJCA!",
			"Być może nikt Ci tego nie powiedział, ale tak jest: ta walka trwa już od stuleci i nie chce się zakończyć. Roślinki każdego dnia muszą bronić się przed głupimi robalami. Główny strateg Zielonych, czyli kaktus Kakto, jest zmęczony walką i szuka następcy. Zostań nim! Może Tobie uda się zakończyć wojnę, wypędzić robale z krainy roślinek, zaprowadzić porządek, spokój i harmonię oraz sprawić, że pomidory znów będą smakować jak dawniej!" };
	/**
	 * The selected code goes into the order message right after "J2MEORDER#".
	 */
	private String[] gameCodes = { "WYSPA", "OWOC", "ATAK", "RZEKA", "DUCHY",
			"TOTEM", "WOJNA", "BOMBKI", "FURA", "DIAMENT", "RMAGICZNA",
			"MISS", "PYTON", "SUPER", "RYBKA", "PIARD", "MODA",
			"WODA", "WALKA", "BRYK", "SMIERC", "XRTG", "RTG", "PREZENT",
			"WUWU", "ZDRADA", "ROBALE" };
	/**
	 * Image names handed to ResourceLoader.loadImage in the constructor; their order matches
	 * gameTitles.
	 */
	private String[] gameIconNames = { "as26", "as20", "as21", "as23",
			"as18", "as16", "as15", "as25", "as05", "as06",
			"as14", "as00", "as17", "as08", "as03", "as01",
			"as10", "as22", "as09", "as13", "as11", "as04",
			"as02", "as19", "as07", "as12", "as24" };
	/**
	 * The list skips null entries when drawing, so a missing image leaves only the title in its
	 * row.
	 */
	private Image[] thumbnails;
	private final int[][] listBarColors, detailBarColors;
	/**
	 * Each row is 100 px, so the content height is rows * 100; the visible list runs from the 45
	 * px header down to the bottom bar.
	 */
	private final int listContentHeight, listHeight;
	private final int bottomBarHeight, bottomBarY;
	private final int backButtonWidth, orderButtonWidth;
	private final int backLabelWidth, orderLabelWidth, infoLabelWidth;
	private final int bottomTextPadding;
	private volatile boolean backButtonDown, orderButtonDown;
	/**
	 * The label offsets centre "Zamów za DARMO!" inside the 80 px high order tile.
	 */
	private final int detailLabelY, detailTextX;
	private final int freeLabelWidth;
	private final int orderTileWidth;
	/**
	 * Last pointer y seen during a drag; each move applies only the change since then.
	 */
	private int lastPointerY;
	/**
	 * Rebuilt on each entry into detail mode and laid out from y 145, below the icon and tile
	 * band.
	 */
	private volatile TextBlock detailView;
	private volatile boolean pressedDetailButton;
	/**
	 * Height of the detail text viewport, which is the list area minus the 100 px band. For
	 * example, a listHeight of 251 gives 151.
	 */
	private final int maxDetailScroll;
	/**
	 * 0 means no key scroll step is running; otherwise it is the local time at which the current
	 * 200 ms step ends.
	 */
	private long animDeadline;
	private boolean animDirectionUp;
	/**
	 * Currently shown dialog. GameView.emptyLayer is used as a marker meaning the display was
	 * already handled, and it is reset to null right away.
	 */
	private Action dialog;
	/**
	 * Non-null only while a gift is in progress, which is how onFocus picks the gift or order
	 * result text.
	 */
	private String phoneNumber;
	/**
	 * Guards detailScroll, animDeadline and animDirectionUp, which both input handling and paint
	 * read and write.
	 */
	private Object lock;
	/**
	 * Vertical shift of the detail text, always between maxDetailScroll - detailView.height and 0.
	 * A value of 0 shows the top of the text.
	 */
	private int detailScroll;
	private final ResourceLoader host;
	private final TextFont darkFont;

	/**
	 * Derives the whole layout from the screen size and the font. For example, a height of 320 and
	 * a font height of 16 give a bottom bar of 24 px at y 296, a list height of 251 and a detail
	 * viewport of 151.
	 */
	public GameListScreen(GameView app) {
		super(app);
		lock = new Object();
		animDeadline = 0;
		this.host = app.host;
		darkFont = host.font.inBlack();
		detailMode = false;
		// With pointer input nothing is highlighted until a row is tapped. Key-only devices start
		// on the first row so that the fire key has a target.
		selectedIndex = app.hasPointerEvents() ? -1 : 0;
		bottomBarHeight = host.font.height * 3 / 2;
		bottomTextPadding = host.font.height / 4;
		bottomBarY = height - bottomBarHeight;
		listHeight = bottomBarY - 45;
		listContentHeight = gameTitles.length * 100;
		maxDetailScroll = listHeight - 100;
		backLabelWidth = host.font.stringWidth("Wróć");
		backButtonWidth = backLabelWidth + 16;
		this.infoLabelWidth = host.font.stringWidth("Info/Zamów");
		orderLabelWidth = host.font.stringWidth("Zamów");
		orderButtonWidth = orderLabelWidth + 16;
		freeLabelWidth = darkFont.stringWidth("Zamów za DARMO!");
		detailLabelY = (80 - darkFont.height) / 2;
		// The order tile starts at x 110, so this width leaves a 10 px margin on the right.
		orderTileWidth = width - 20 - 100;
		detailTextX = (orderTileWidth - freeLabelWidth) / 2;
		// Loaded once here and reused for every frame.
		thumbnails = new Image[gameIconNames.length];
		for (int i = 0; i < gameIconNames.length; i++) {
			thumbnails[i] = ResourceLoader.loadImage(gameIconNames[i]);
		}
		listBarColors = ResourceLoader.scrollBarColors(6, 0, 1996488704, -872415232);
		detailBarColors = ResourceLoader.scrollBarColors(6, 0, 2013265919, -855638017);
	}

	// Tracks a bottom-bar button; returns true when it is released inside its area.
	private boolean handleButtonArea(final int eventType, final int x, final int y,
			final boolean backButton, final int buttonWidth) {
		// Event type 1 (move) only triggers a repaint when the pointer crosses the button edge.
		// Type 2 (release) ends the gesture and counts as a click only inside the area.
		final boolean wasDown = backButton ? this.backButtonDown : this.orderButtonDown;
		boolean clicked = false;
		// The hit area reaches 28 px above the bar and past the button width. Back is anchored to
		// the right edge and order to the left edge.
		boolean inside = backButton
				? y >= this.bottomBarY - 28 && x >= this.width - (buttonWidth + 28)
				: y >= this.bottomBarY - 28 && x < buttonWidth + 28;
		if (eventType == 1) {
			if (wasDown != inside) {
				this.stateToken = new Object();
			}
		} else if (eventType == 2) {
			// Any release returns to idle, whether or not it clicked.
			this.state = 0;
			if (inside) {
				this.stateToken = new Object();
				inside = false;
				clicked = true;
			}
		}
		if (backButton) {
			this.backButtonDown = inside;
		} else {
			this.orderButtonDown = inside;
		}
		return clicked;
	}

	public final boolean onPointer(final int eventType, final int x, final int y) {
		if (!this.detailMode) {
			switch (this.state) {
			default:
				// Presses on the 45 px header are ignored in both modes.
				if (eventType == 0 && y >= 45) {
					if (y < this.bottomBarY) {
						this.stateToken = new Object();
						this.state = 3;
						this.lastPointerY = y;
						// The row under the finger is found from content coordinates. For example,
						// scrollOffset 150 and y 245 give (150 + 200) / 100 = row 3.
						this.selectedIndex = (this.scrollOffset + y - 45) / 100;
						this.clampListScroll();
						break;
					}
					// In the bottom bar of the list only the back button reacts, with 14 px of
					// extra room to its left.
					if (x >= this.width - (this.backButtonWidth + 14)) {
						this.stateToken = new Object();
						this.state = 2;
						this.backButtonDown = true;
					}
				}
				break;
			case 2:
				if (this.handleButtonArea(eventType, x, y, true, this.backButtonWidth)) {
					// Going back from the list switches to screen 3 with exit direction 0; the
					// same target is used by the -7 key.
					this.app.exitDirection = 0;
					this.host.showScreen(3);
				}
				break;
			case 3:
				if (eventType == 1) {
					// The content moves with the finger: dragging upward (y decreasing) raises
					// scrollOffset.
					this.scrollOffset += this.lastPointerY - y;
					this.lastPointerY = y;
					if (this.scrollOffset < 0) {
						this.scrollOffset = 0;
					} else if (-this.scrollOffset + this.listContentHeight < this.listHeight) {
						this.scrollOffset = this.listContentHeight - this.listHeight;
					}
					// Any real drag clears the highlight, so the release that follows does not
					// open a detail view.
					this.selectedIndex = -1;
					this.stateToken = new Object();
					break;
				}
				if (eventType == 2) {
					this.state = 0;
					// A release without movement opens the detail view for the row picked on
					// press.
					if (this.selectedIndex != -1) {
						this.toggleDetail();
					}
					this.stateToken = new Object();
				}
				break;
			}
		} else {
			switch (this.state) {
			default:
				if (eventType == 0 && y >= 45) {
					// Presses above the text area hit the icon and tile band, and only x ≥ 100
					// counts as the order tile.
					if (y < this.detailView.posY) {
						if (x >= 100) {
							this.state = 5;
							this.pressedDetailButton = true;
							this.stateToken = new Object();
						}
						break;
					}
					if (y < this.bottomBarY) {
						// Dragging is only possible when the text is taller than its viewport.
						if (this.maxDetailScroll < this.detailView.height) {
							this.state = 4;
							this.lastPointerY = y;
							this.stateToken = new Object();
						}
						break;
					}
					// In detail mode the bottom bar has the order button on the left and back on
					// the right.
					if (x < this.orderButtonWidth + 14) {
						this.state = 1;
						this.orderButtonDown = true;
						this.stateToken = new Object();
						break;
					}
					if (x >= this.width - (this.backButtonWidth + 14)) {
						this.state = 2;
						this.backButtonDown = true;
						this.stateToken = new Object();
					}
				}
				break;
			case 1:
				if (this.handleButtonArea(eventType, x, y, false, this.orderButtonWidth)) {
					this.showOrderDialog();
					this.stateToken = new Object();
				}
				break;
			case 2:
				if (this.handleButtonArea(eventType, x, y, true, this.backButtonWidth)) {
					this.toggleDetail();
					this.stateToken = new Object();
				}
				break;
			case 4:
				if (eventType == 1) {
					synchronized (this.lock) {
						// Moving the finger up by d pixels lowers detailScroll by d. For example,
						// with text 400 px high and a 151 px viewport the value stays within
						// -249..0.
						this.detailScroll -= this.lastPointerY - y;
						this.lastPointerY = y;
						if (this.detailScroll > 0) {
							this.detailScroll = 0;
						} else if (this.detailScroll < this.maxDetailScroll - this.detailView.height) {
							this.detailScroll = this.maxDetailScroll - this.detailView.height;
						}
					}
					this.stateToken = new Object();
					break;
				}
				if (eventType == 2) {
					this.state = 0;
					this.stateToken = new Object();
				}
				break;
			case 5:
				final boolean wasPressed = this.pressedDetailButton;
				// The hit zone (y 17..172, x ≥ 72) is looser than the drawn tile, so the press
				// stays active while the finger drifts slightly.
				this.pressedDetailButton = (y >= 17 && y < 173 && x >= 72);
				if (eventType == 1) {
					if (wasPressed != this.pressedDetailButton) {
						this.stateToken = new Object();
					}
					break;
				}
				if (eventType == 2) {
					this.state = 0;
					// Only a release inside the zone opens the order dialog.
					if (this.pressedDetailButton) {
						this.pressedDetailButton = false;
						this.stateToken = new Object();
						this.showOrderDialog();
					}
				}
				break;
			}
		}
		return false;
	}

	public final void onCommand(final Command command) {
		// Notes whether a dialog was up before this command, so the follow-up display can be
		// decided.
		boolean hadDialog = this.dialog != null;
		this.app.resume();
		if (command == this.app.primaryCommand) {
			// The primary command submits the number typed into the text box opened by the gift
			// choice.
			this.phoneNumber = this.app.textBox.getString().trim();
			if (ResourceLoader.isValidPhone(this.phoneNumber)) {
				// Local numbers get the +48 prefix. For example, "601234567" becomes
				// "+48601234567", while a number already starting with + is kept as typed.
				if (this.phoneNumber.charAt(0) != '+') {
					this.phoneNumber = "+48" + this.phoneNumber;
				}
				// The arguments are a title, a string computed from ResourceLoader.baseTime and
				// timeScale, the message and a retry prompt. The message reads like
				// "+48601234567:J2MEORDER#RYBKA#TRZEP" followed by host.sessionTag.
				this.host.showDialogText("Wysyłam prezent...",
						new StringBuffer().append((730838369 - ResourceLoader.baseTime) / ResourceLoader.timeScale).toString(),
						new StringBuffer().append(this.phoneNumber)
						.append(":J2MEORDER#").append(this.gameCodes[this.selectedIndex])
						.append("#TRZEP").append(this.host.sessionTag).toString(),
						"Nie udało się, spróbować jeszcze raz?");
				this.dialog = GameView.emptyLayer;
			} else {
				// A rejected number shows a notice with messageId 2; its OK in setState reopens
				// the text box with the same text so it can be corrected.
				this.dialog = Action.createText(this.app, 2,
						"Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)",
						Action.okOnly);
			}
		} else {
			// Any other command cancels the gift and forgets the number.
			this.phoneNumber = null;
			this.dialog = GameView.emptyLayer;
		}
		// emptyLayer means nothing more to show; otherwise the invalid-number notice is displayed.
		if (this.dialog == GameView.emptyLayer) {
			this.dialog = null;
		} else if (this.dialog != null || hadDialog) {
			this.app.showLayer(this.dialog);
		}
	}

	/**
	 * Receives the outcome of the request started in onCommand or setState and shows a result
	 * dialog with messageId 3, which setState closes.
	 */
	public final void onFocus(final boolean success) {
		if (this.phoneNumber != null) {
			this.dialog = Action.createText(this.app, 3,
					success ? "Udało się! Link do aplikacji zostanie niebawem dostarczony" : "Nie udało się wysłać prezentu :(",
							Action.okOnly);
			// Clearing the number ends the gift flow, so the next result is reported as an own
			// order unless a new gift starts.
			this.phoneNumber = null;
		} else {
			this.dialog = Action.createText(this.app, 3,
					success ? "Udało się! Link do aplikacji zostanie niebawem dostarczony" : "Nie udało się zamówić :(",
							Action.okOnly);
		}
		this.app.showLayer(this.dialog);
	}

	public final void setState(final Object source) {
		// messageId 1 is the order/gift/later dialog, 2 is the invalid-number notice and 3 is the
		// send result. For type 1, button 0 orders for oneself, 1 asks for a recipient number and
		// 2 closes.
		switch (this.dialog.messageId) {
		default:
			this.dialog = null;
			break;
		case 1:
			switch (this.dialog.getSelected()) {
			default:
				this.dialog = null;
				break;
			case 0:
				// Same request as the gift in onCommand, but the message has no phone number in
				// front of "J2MEORDER#".
				this.host.showDialogText("Zamawiam...", new StringBuffer()
						.append((730838369 - ResourceLoader.baseTime) / ResourceLoader.timeScale)
						.toString(), new StringBuffer("J2MEORDER#").append(this.gameCodes[this.selectedIndex])
						.append("#TRZEP").append(this.host.sessionTag).toString(), "Nie udało się, spróbować jeszcze raz?");
				this.dialog = GameView.emptyLayer;
				break;
			case 1:
				// Hides the dialog and clears the alert before refilling the text box; the typed
				// number comes back through onCommand.
				this.app.showLayer(null);
				this.host.clearAlert();
				// Prefills the input with the previous number; on the first gift attempt there is
				// none, and the box opens empty.
				this.app.textBox.setString(this.phoneNumber == null ? "" : this.phoneNumber);
				this.dialog = GameView.emptyLayer;
				break;
			case 2:
				this.dialog = null;
				break;
			}
			break;
		case 2:
			this.app.showLayer(null);
			this.host.clearAlert();
			// Reopens the input holding the rejected number.
			this.app.textBox.setString(this.phoneNumber);
			this.dialog = GameView.emptyLayer;
			break;
		case 3:
			this.dialog = null;
			break;
		}
		// emptyLayer marks branches that already changed the display; otherwise the current dialog
		// is passed on, which is null after a close.
		if (this.dialog == GameView.emptyLayer) {
			this.dialog = null;
		} else {
			this.app.showLayer(this.dialog);
		}
	}

	public final boolean onKey(final int eventType, final int keyCode) {
		// Key -2 moves down the list and -1 moves up. Event type 1 is ignored for them.
		if (keyCode == -2 || keyCode == -1) {
			if (eventType != 1) {
				if (!this.detailMode) {
					if (this.selectedIndex == -1) {
						// With no highlight, the first press picks a row near the top (down) or
						// the bottom (up) of the viewport. For example, scrollOffset 150 gives row
						// 2 for down, and with listHeight 251 row 3 for up.
						this.selectedIndex = (this.scrollOffset + ((keyCode == -2) ? 50 : (this.listHeight - 50))) / 100;
					} else {
						// Wraps around both ends. For example, with 27 rows, 26 down gives (27 +
						// 26 + 1) % 27 = 0, and 0 up gives 26.
						this.selectedIndex = (this.gameTitles.length + this.selectedIndex + ((keyCode == -2) ? 1 : -1)) % this.gameTitles.length;
					}
					this.clampListScroll();
					this.stateToken = new Object();
				} else {
					synchronized (this.lock) {
						// Start an animated scroll step unless one is already running
						if (this.animDeadline == 0L
								&& (keyCode == -1 && this.detailScroll < 0
										|| this.detailScroll > this.maxDetailScroll - this.detailView.height)) {
							this.animDirectionUp = (keyCode == -1);
							// The step runs for 200 ms from now on the screen clock.
							this.animDeadline = this.toLocalTime(this.host.gameTime()) + 200L;
							this.stateToken = new Object();
						}
					}
				}
			}
		} else if ((keyCode == -5 || keyCode == -6) && eventType == 0) {
			// Keys -5 and -6 open the highlighted row in the list; in detail mode they open the
			// order dialog.
			if (!this.detailMode) {
				if (this.selectedIndex != -1) {
					this.toggleDetail();
					this.stateToken = new Object();
				}
			} else {
				this.showOrderDialog();
			}
		} else if (keyCode == -7 && eventType == 0) {
			if (!this.detailMode) {
				this.stateToken = new Object();
				this.app.exitDirection = 0;
				this.host.showScreen(3);
			} else {
				this.toggleDetail();
				this.stateToken = new Object();
			}
		}
		return false;
	}

	/**
	 * Scrolls just enough to keep the selected row fully between the header and the bottom bar.
	 */
	private void clampListScroll() {
		int itemTop;
		// itemTop is the row's screen y. For example, row 5 at scrollOffset 150 gives -150 + 500 +
		// 45 = 395.
		if ((itemTop = -this.scrollOffset + this.selectedIndex * 100 + 45) < 45) {
			this.scrollOffset -= 45 - itemTop;
		}
		// In that example, with bottomBarY 296, 395 + 100 - 296 = 199 is added, so scrollOffset
		// becomes 349 and the row sits at 196..296.
		if (itemTop + 100 >= this.bottomBarY) {
			this.scrollOffset += itemTop + 100 - this.bottomBarY;
		}
	}

	private void toggleDetail() {
		// Direction 1 slides into the detail view and 0 slides back to the list.
		final int direction = this.detailMode ? 0 : 1;
		final int transitionHeight = this.height - 45;
		// Input is blocked while the slide transition plays.
		this.app.inputBlocked = true;
		// Parameters of the slide transition between list and detail view
		this.slideSpec = new Object[] { new Integer(direction), new Long(this.toLocalTime(this.app.host.gameTime())),
				new Boolean(false), new Integer(45),
				new Integer(transitionHeight) };
		synchronized (this.lock) {
			// Each opened game starts with its text scrolled to the top, with no scroll step left
			// running.
			this.detailScroll = 0;
			this.animDeadline = 0;
		}
		if (!this.detailMode) {
			// The detail text block sits at x 10, y 145 and ends with the "Zamów za DARMO!" line.
			// detailMode is set only after the block exists, because paint reads detailView
			// whenever detailMode is true.
			this.detailView = new TextBlock(this.app, 10, 145, this.width - 20,
					new StringBuffer().append(this.gameDescriptions[this.selectedIndex]).append("\n\nZamów za DARMO!\n").toString(),
					this.host.textFont);
			this.detailMode = true;
			return;
		}
		this.detailMode = false;
	}

	private void showOrderDialog() {
		// messageId 1 with three buttons whose indices 0, 1 and 2 match the cases in setState.
		this.app.showLayer(this.dialog = Action.createText(this.app, 1, "Zamów sobie albo sprezentuj komuś, za DARMO!",
				new String[] { "Zamów sobie", "Wyślij prezent", "Innym razem" }));
	}

	/**
	 * Redraws only when dirty. It returns true while endSlide reports an active slide or a key
	 * scroll step is still in progress.
	 */
	public final boolean paint() {
		boolean animating = false;
		this.applySlide();
		if (this.dirty) {
			// A local copy keeps the whole frame in one mode even if input flips detailMode
			// meanwhile.
			final boolean detailMode = this.detailMode;
			this.graphics.setColor(3026478);
			this.graphics.fillRect(0, 0, this.width, 45);
			// The header shows the selected title in detail mode and the list heading otherwise,
			// centred in the 45 px band.
			this.host.font.drawString(this.graphics, detailMode ? this.gameTitles[this.selectedIndex] : "Super gierki!",
					this.width >> 1, 45 - this.host.font.height >> 1, 2);
			this.pushClip();
			if (detailMode) {
				this.graphics.clipRect(0, 45, this.width, this.listHeight);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 45, this.width, this.listHeight);
				this.graphics.setColor(65280);
				// A green square backs the 80 px icon slot.
				this.graphics.fillRect(10, 55, 80, 80);
				this.graphics.drawImage(this.thumbnails[this.selectedIndex], 10, 55, 20);
				// The tile turns darker while it is held (state 5).
				this.graphics.setColor(this.pressedDetailButton ? 11184810 : 14540253);
				this.graphics.fillRect(110, 55, this.orderTileWidth, 80);
				this.darkFont.drawString(this.graphics, "Zamów za DARMO!", 110 + this.detailTextX, 55 + this.detailLabelY, 0);
				final TextBlock detailView = this.detailView;
				int offset;
				synchronized (this.lock) {
					if (this.animDeadline != 0L) {
						if (this.localTime > this.animDeadline) {
							// Animation finished: apply the full step of 80 pixels
							if ((offset = this.detailScroll + (this.animDirectionUp ? 1 : -1) * 80) < this.maxDetailScroll - detailView.height) {
								offset = this.maxDetailScroll - detailView.height;
							}
							if (offset > 0) {
								offset = 0;
							}
							this.animDeadline = 0L;
							this.detailScroll = offset;
						} else {
							// Animation running: interpolate the step over 200 ms
							animating = true;
							// Mid-step the offset grows with the elapsed share of 200 ms. For
							// example, 100 ms in gives detailScroll ± 40.
							if ((offset = this.detailScroll + (this.animDirectionUp ? 1 : -1) * 80 * (int) (200L - this.animDeadline + this.localTime) / 200) < this.maxDetailScroll - detailView.height) {
								// Reaching a limit mid-step stores the limit and moves the
								// deadline to now, so the step ends on the next frame.
								offset = this.detailScroll = (this.maxDetailScroll - detailView.height);
								this.animDeadline = this.localTime;
							} else if (offset > 0) {
								this.detailScroll = 0;
								offset = 0;
								this.animDeadline = this.localTime;
							}
						}
					} else {
						// With no step running, the stored offset is used as is.
						offset = this.detailScroll;
					}
				}
				this.restoreClip();
				// The text is clipped to its own viewport before it is shifted by the offset.
				this.graphics.clipRect(0, detailView.posY, this.width, this.maxDetailScroll);
				this.graphics.translate(0, offset);
				// The block is marked dirty every frame because it is redrawn at a new position.
				detailView.dirty = true;
				detailView.render(this.now, this.graphics);
				this.graphics.translate(0, -offset);
				if (detailView.height > this.maxDetailScroll) {
					// The bar position is -offset, since offset is never positive. Style 2 is used
					// while the text is being dragged.
					ResourceLoader.drawScrollBar(this.graphics,
							detailView.height, this.maxDetailScroll, -offset, this.width - 7, 145, 6, 6,
							this.detailBarColors, (this.state == 4) ? 2 : 1);
				}
				this.restoreClip();
				this.graphics.clipRect(0, this.bottomBarY, this.width, this.bottomBarHeight);
				this.graphics.setColor(3026478);
				this.graphics.fillRect(0, this.bottomBarY, this.width, this.bottomBarHeight);
				this.graphics.setColor((this.orderButtonDown ? 7697781 : 0));
				this.graphics.fillRect(0, this.bottomBarY, this.orderButtonWidth, this.bottomBarHeight);
				this.host.font.drawString(this.graphics, "Zamów", 8, this.bottomBarY + this.bottomTextPadding, 0);
				// The translation lets the back button be drawn from x 0 at the right edge; it is
				// undone right after.
				this.graphics.translate(this.width - this.backButtonWidth, 0);
				this.graphics.setColor((this.backButtonDown ? 7697781 : 0));
				this.graphics.fillRect(0, this.bottomBarY, this.backButtonWidth, this.bottomBarHeight);
				this.host.font.drawString(this.graphics, "Wróć", 8, this.bottomBarY + this.bottomTextPadding, 0);
				this.graphics.translate(-(this.width - this.backButtonWidth), 0);
			} else {
				this.graphics.clipRect(0, 45, this.width, this.listHeight);
				final int scrollOffset = this.scrollOffset;
				final int selectedIndex = this.selectedIndex;
				// Row y starts at the header edge minus the scroll offset, and only rows that
				// overlap the viewport are drawn.
				for (int i = 0, itemY = -scrollOffset + 45; i < this.gameTitles.length; itemY += 100, ++i) {
					if (itemY + 100 >= 45 && itemY < bottomBarY) {
						this.graphics.setColor(selectedIndex == i ? 11184810 : 14540253);
						// Each row is a 96 px fill between a 2 px light top line and a 2 px dark
						// bottom line.
						this.graphics.fillRect(0, itemY + 2, this.width, 96);
						this.graphics.setColor(16777215);
						this.graphics.fillRect(0, itemY, this.width, 2);
						this.graphics.setColor(7829367);
						this.graphics.fillRect(0, itemY + 100 - 2, this.width, 2);
						if (this.thumbnails[i] != null) {
							this.graphics.drawImage(this.thumbnails[i], 10, itemY + 10, 20);
						}
						// The title starts at x 100, beside the icon, and is centred vertically in
						// the row.
						this.darkFont.drawString(this.graphics, this.gameTitles[i], 100, itemY + (100 - this.darkFont.height >> 1), 0);
					}
				}
				if (this.listContentHeight > this.listHeight) {
					// The list scroll bar appears only when the rows overflow the viewport; style
					// 2 is used while the list is being dragged.
					ResourceLoader.drawScrollBar(this.graphics, this.listContentHeight, this.listHeight, scrollOffset, this.width - 7, 45, 6, 6, this.listBarColors, (this.state == 3) ? 2 : 1);
				}
				this.restoreClip();
				this.graphics.clipRect(0, this.bottomBarY, this.width, this.bottomBarHeight);
				this.graphics.setColor(3026478);
				this.graphics.fillRect(0, this.bottomBarY, this.width, this.bottomBarHeight);
				this.graphics.translate(this.width - this.backButtonWidth, 0);
				this.graphics.setColor((this.backButtonDown ? 7697781 : 0));
				this.graphics.fillRect(0, this.bottomBarY, this.backButtonWidth, this.bottomBarHeight);
				this.host.font.drawString(this.graphics, "Wróć", 8, this.bottomBarY + this.bottomTextPadding, 0);
				this.graphics.translate(-(this.width - this.backButtonWidth), 0);
			}
			this.popClip();
		}
		// The return value stays true during a slide or a running key scroll step.
		return this.endSlide() || animating;
	}
}
