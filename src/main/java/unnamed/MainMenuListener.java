/*
 * Handles selections from the day-list main menu by value: it opens the "Выбранное" list, per-day
 * channel menus, settings, the clear-data menu, a memory report or help, or starts a background
 * schedule download. The download task runs under LoadingScreen. It posts channel batches to the
 * server, parses a block-structured binary reply, and writes program data to record stores through
 * Alarm and PageEntry. It then fetches announcements in batches and stores them through
 * Announcement. Errors pass through the DayListScreen's title field, which update() turns into an
 * error screen. The messageShown and newVersionShown flags on that screen decide which server
 * screen becomes pendingScreen and which is held in announceScreen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import mobi.quamerio.main.Main;

/**
 * Holds one DayListScreen for every branch; the nested download task reaches it only through
 * getMenu.
 */
public final class MainMenuListener
implements ActionListener {

	/**
	 * Last value passed to onItemSelected; it is written before dispatch.
	 */
	public int command;

	private final DayListScreen menu;

	public MainMenuListener(DayListScreen menu) {
		this.menu = menu;
	}

	/**
	 * Branches are tested in order and each returns after installing its screen. A value matching
	 * an earlier test (0, 1, or 2 up to daysEnd − 1) never reaches the settings, load, delete,
	 * memory or help comparisons, and a value matching none does nothing.
	 */
	public final void onItemSelected(int value) {
		command = value;
		if (command == 1) {
			Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
			// menu of all items except the second one
			TimedTextItem[] channels = new TimedTextItem[menu.dayStamps.length - 1];
			// markedDays runs parallel to the new item array, so position i holds the day stamp of
			// the item shown there. With five day stamps, items 0, 2, 3 and 4 become positions 0
			// to 3, and markedDays holds dayStamps 0, 2, 3 and 4. items must be at least as long
			// as dayStamps.
			menu.markedDays = new int[menu.dayStamps.length - 1];
			channels[0] = new TimedTextItem(menu.items[0].text);
			menu.markedDays[0] = menu.dayStamps[0];
			for (int i = 1; i < channels.length; ++ i) {
				channels[i] = new TimedTextItem(menu.items[i + 1].text);
				menu.markedDays[i] = menu.dayStamps[(i + 1)];
			}
			// The list is kept as the menu's parentScreen, and ScheduleLoader receives this
			// listener to act on a choice.
			menu.parentScreen = new ItemListMenu("Выбранное", channels,
					new ScheduleLoader(this));
			Main.midlet.canvas.setScreen(menu.parentScreen);
			Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
			return;
		} else if (command == 0 || command > 1 && command < menu.daysEnd) {
			// Day entries prepare data behind a loading screen with no cancel label; ChannelMenu
			// receives this listener.
			LoadingScreen.launch("Подготовка данных",
		             "Пожалуйста, подождите",
		             null,
		             new ChannelMenu(this));
			return;
		} else if (command == menu.settingsIndex) {
			Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
			// settings menu
			TimedTextItem[] settingsItems = new TimedTextItem[6];
			settingsItems[0] = new TimedTextItem("Общие");
			settingsItems[1] = new TimedTextItem("Загрузить список каналов");
			settingsItems[2] = new TimedTextItem("Выбор каналов");
			settingsItems[3] = new TimedTextItem("Порядок каналов");
			settingsItems[4] = new TimedTextItem("Время каналов");
			settingsItems[5] = new TimedTextItem("Расширенный доступ");
			menu.parentScreen = new ItemListMenu("Настройки",
					settingsItems, new SettingsMenu(this));
			Main.midlet.canvas.setScreen(menu.parentScreen);
			Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
			return;
		} else if (command == menu.loadIndex) {
			// The only launch here with a cancel label; the task checks isCancelled() before each
			// channel and before each request attempt.
			LoadingScreen.launch("Загрузка",
		             "Загружается программа, подождите.",
		             "Отмена",
		             new BackgroundTask() {
						private final MainMenuListener listener = MainMenuListener.this;

						public final void run() {
							// title is the task's error slot: null means no error so far, and each
							// loop below stops once it is set. Clearing it first drops any message
							// left from an earlier run.
							MainMenuListener.getMenu(this.listener).title = null;

							final String sid = Settings.getProgramId();

							// получить выборку каналов
							final int[] selection = PageEntry.loadSelection();

							int firstStart = 0;
							final StringBuffer channels = new StringBuffer();
							HttpConnection hcon = null;

							// вектора идентификаторов анонсов, которые
							// нужно загрузить
							// выбранные каналы
							Vector selectedAnnouncesIds = new Vector();
							// свои каналы
							Vector ownAnnouncesIds = new Vector();

							// Progress runs to 1000. When announcements are loaded, the program
							// phase fills 0 to 500 and announcements fill 500 to 1000; otherwise
							// the program phase uses the whole range.
							setProgress(0);

						mainLoop:
							for (int i = 0; MainMenuListener.getMenu(this.listener).title == null
									&& !isCancelled() && i < selection.length; ++ i) {
								// After a batch is flushed, this is the batch's last entry, and
								// its count is sent as the last parameter.
								final PageEntry last = PageEntry.loadEntry(selection[i]);

								// добавить текущий канал в пакет,
								// стартовый будет первый в диапазоне
								if (channels.length() == 0) {
									firstStart = i;
								} else {
									channels.append(',');
								}
								channels.append(last.flags);

								// загрузить пакет каналов
								if (i - firstStart + 1 >= Settings
										.getBatchSize()
										|| i >= selection.length - 1) {
									// текущее время в секундах
									final int now = (int) (System.currentTimeMillis() / 1000L);

									// Up to three attempts; success sets attempt to 3 to stop.
									// Interrupted and other I/O errors leave title set and retry.
									// If all three fail, title stays non-null and the outer loop
									// condition ends the download.
									for (int attempt = 1; attempt <= 3; ++ attempt) {
										if (isCancelled())
											break mainLoop;
										// Reset each attempt so a message from a failed earlier
										// attempt does not survive a later success.
										MainMenuListener.getMenu(this.listener).title = null;

										final StringBuffer poHttp = new StringBuffer();
										// выборка каналов:
										// код программы с параметрами
										poHttp.append("id=");
										poHttp.append(sid);
										poHttp.append("&cid=");
										poHttp.append(channels.toString());
										poHttp.append("&last=");
										poHttp.append(last.count);
										poHttp.append("&now=");
										poHttp.append(now);
										// указать кодировку
										poHttp.append("&enc=");
										poHttp.append("cp1251");
										// флаги запроса анонсов
										int includeAnnounces = 0;
										// если нужны анонсы для выбранных
										// каналов
										if (Settings.isAnnouncesOn()) {
											includeAnnounces++;
											if (!Settings.isHourly()) {
												includeAnnounces += 4;
											}
										}
										// если нужны анонсы для своих
										// программ
										if (Settings.isPositiveOn()) {
											includeAnnounces += 2;
											if (!Settings.isNegativeOn()) {
												includeAnnounces += 8;
											}
										}
										// если хоть чем-то надо дополнить
										// выборку
										if (includeAnnounces > 0) {
											poHttp.append("&ia=");
											poHttp.append(includeAnnounces);
										}
										// Extra parameters are appended unencoded after a
										// separating '&'.
										if (Settings.getExtraParams().length() > 0) {
											poHttp.append("&");
											poHttp.append(Settings
													.getExtraParams());
										}
										poHttp.append("&l=");
										poHttp.append(Settings.encode(Settings
												.getLogin()));
										poHttp.append("&p=");
										poHttp.append(Settings.encode(Settings
												.getPassword()));

										OutputStream output = null;
										DataInputStream dataInput = null;
										try {
											// A new connection each attempt; the finally block
											// closes it and sets hcon to null so the next attempt
											// and the announcement phase start without one.
											hcon = (HttpConnection) Connector
													.open("https://schedule.example/get_program.php");
											hcon.setRequestMethod(HttpConnection.POST);
											hcon.setRequestProperty(
															"Content-Type",
															"application/x-www-form-urlencoded");
											output = hcon
													.openOutputStream();
											// getBytes() uses the platform default encoding.
											output.write(poHttp.toString()
													.getBytes());
											// The body is written and closed before
											// getResponseCode; any status other than 200 becomes
											// an IOException and is retried.
											output.close();
											final int response = hcon
													.getResponseCode();
											if (response != HttpConnection.HTTP_OK) {
												throw new java.io.IOException(
														"HTTP response code: "
																+ response
																+ " "
																+ hcon
																		.getResponseMessage());
											}
											// загрузить поток
											dataInput = hcon.openDataInputStream();

											// читать программу
											int totalLen = (int) hcon.getLength();
											// Reset per response, so only this reply's message and
											// version blocks decide the screens.
											MainMenuListener.getMenu(this.listener).messageShown = false;
											MainMenuListener.getMenu(this.listener).newVersionShown = false;

											if (totalLen > 0) {
												while (totalLen > 0) {
													int type = dataInput.readUnsignedByte();
													int length = dataInput.readUnsignedShort();
													totalLen -= 3;

													if (type == 0xFF) {// пропустить блок
														dataInput.skip(length);
													} else if (type == 0x01) { // ПРОГРАММА
														// The payload holds a day count, that many two-byte
														// day numbers, then the rest. nlenBlock is that
														// rest: with length 100 and 2 days it is 100 − (1 +
														// 4) = 95 bytes.
														int daysNumber = dataInput.readUnsignedByte();
														if (daysNumber > 0) {
															int[] dayIds = new int[daysNumber];
															for (int k = 0; k < dayIds.length; ++ k) {
																dayIds[k] = dataInput.readUnsignedShort();
															}
															int nlenBlock = length - (1 + 2 * daysNumber);

															// Save mode keeps the block compressed, with its own
															// header of day count and day numbers, and does not
															// unpack it here.
															if (Settings.isSaveMode()) {
																// сохраняем сжатую программу целиком
																byte[] compressed = new byte[nlenBlock];
																dataInput.readFully(compressed);
																dataInput.close();

																ByteArrayOutputStream gos = new ByteArrayOutputStream();
																DataOutputStream dos = new DataOutputStream(gos);
																dos.writeByte(daysNumber);

																for (int k = 0; k < dayIds.length; ++ k) {
																	dos.writeShort(dayIds[k]);

																	// Day numbers are taken as days since 1970-01-01 in
																	// GMT and turned into a yyyyMMdd suffix with
																	// zero-padded month and day; day 1 gives 19700102.
																	Calendar cal = Calendar
																			.getInstance(TimeZone
																					.getTimeZone("GMT"));
																	cal
																			.setTime(new Date(86400000
																					* (long) dayIds[k]));

																	int year = cal
																			.get(Calendar.YEAR);
																	int month = cal
																			.get(Calendar.MONTH) + 1;
																	int date = cal
																			.get(Calendar.DAY_OF_MONTH);

																	StringBuffer sb = new StringBuffer();
																	sb.append(year);
																	if (month < 10) {
																		sb
																				.append("0");
																	}
																	sb.append(month);
																	if (date < 10) {
																		sb
																				.append("0");
																	}
																	sb.append(date);

																	// The day's "d" and "pr" stores are opened with
																	// create set, and the first is closed before the
																	// second opens, so both exist afterwards. Any
																	// failure ends the whole download with title set.
																	RecordStore cpr = null;
																	try {
																		cpr = RecordStore
																				.openRecordStore(
																						"d"
																								+ sb
																										.toString(),
																						true);
																		cpr.closeRecordStore();
																		cpr = RecordStore.openRecordStore("pr"+ sb.toString(),
																						true);
																	} catch (RecordStoreException e) {
																		MainMenuListener.getMenu(this.listener).title = "Ошибка при создании дня. "
																				+ e
																						.toString();
																		break mainLoop;
																	} finally {
																		if (cpr != null) {
																			try {
																				cpr
																						.closeRecordStore();
																			} catch (final RecordStoreException e) {
																			}
																		}
																	}
																}

																// готовим байтмассив с
																// номерами каналов
																final ByteArrayOutputStream chgos = new ByteArrayOutputStream();
																// Channel list: a short count, then each selection
																// id in the batch. A batch of channels 3 and 4 gives
																// 2, selection[3], selection[4].
																final DataOutputStream chdos = new DataOutputStream(
																		chgos);
																chdos
																		.writeShort(i
																				- firstStart
																				+ 1);
																for (int k = firstStart; k <= i; ++ k) {
																	chdos
																			.writeShort(selection[k]);
																}
																chdos.close();
																// сохраняем программу
																try {
																	// One record per batch holds the time, the day
																	// header, the channel list and the compressed data.
																	// A full store gets its own message, so that catch
																	// must stay ahead of the general one.
																	Alarm
																			.saveCprRecord(
																					now,
																					gos.toByteArray(),
																					chgos.toByteArray(),
																					compressed);
																} catch (RecordStoreFullException e) {
																	MainMenuListener
																			.getMenu(this.listener).title = "Недостаточно места для сохранения программы. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
																			+ e
																					.toString();
																	break mainLoop;
																} catch (RecordStoreException e) {
																	MainMenuListener
																			.getMenu(this.listener).title = "Ошибка при сохранении программы. "
																			+ e
																					.toString();
																	break mainLoop;
																}
																// запомнить время загрузки
																// для каналов пакета
																for (int k = firstStart; k <= i; ++ k) {
																	final PageEntry entry = PageEntry.loadEntry(selection[k]);
																	entry.count = now;
																	try {
																		entry.save();
																	} catch (RecordStoreException e) {
																	} catch (IOException e) {
																	}
																}
															} else {// программу сохраняем
																// по дням и каналам из
																// распакованного массива
																int[][] tail = new int[daysNumber][i
																		- firstStart + 1];
																for (int k = 0; k < daysNumber; ++ k) {
																	for (int j = 0; j < i
																			- firstStart + 1; ++ j) {
																		tail[k][j] = dataInput.readUnsignedShort();
																	}
																}
																// затем получаем все
																// байты
																nlenBlock = nlenBlock
																		- 2
																		* daysNumber
																		* (i
																				- firstStart + 1);
																byte[] compressedProgram = new byte[nlenBlock];
																dataInput.readFully(compressedProgram);
																dataInput.close();
																byte[] buf = null;
																// On running out of memory, PageEntry.reset() is
																// called and decompression is tried once more; a
																// second failure reaches the outer handler, which
																// ends the download with a memory message.
																try {
																	buf = ByteCompressor
																			.decompress(compressedProgram);
																} catch (final OutOfMemoryError e) {
																	PageEntry.reset();
																	buf = ByteCompressor
																			.decompress(compressedProgram);
																}
																// From here dataInput reads the unpacked bytes. The
																// slices are laid out day by day and, within a day,
																// channel by channel, matching the order of tail.
																dataInput = new DataInputStream(
																		new ByteArrayInputStream(
																				buf));

																for (int k = 0; k < daysNumber; ++ k) {
																	Calendar cal = Calendar
																			.getInstance(TimeZone
																					.getTimeZone("GMT"));
																	cal
																			.setTime(new Date(86400000
																					* (long) dayIds[k]));
																	int year = cal
																			.get(Calendar.YEAR);
																	int month = cal
																			.get(Calendar.MONTH) + 1;
																	int date = cal
																			.get(Calendar.DAY_OF_MONTH);
																	StringBuffer sb = new StringBuffer();
																	sb.append(year);
																	if (month < 10) {
																		sb
																				.append("0");
																	}
																	sb.append(month);
																	if (date < 10) {
																		sb
																				.append("0");
																	}
																	sb.append(date);
																	// создать хранилище дня
																	RecordStore cpr = null;
																	// Only the "d" store is created in this mode, and it
																	// is closed again at once in finally.
																	try {
																		cpr = RecordStore
																				.openRecordStore(
																						"d"
																								+ sb
																										.toString(),
																						true);
																	} catch (RecordStoreException e) {
																		MainMenuListener
																				.getMenu(this.listener).title = "Ошибка при создании дня. "
																				+ e
																						.toString();
																		break mainLoop;
																	} finally {
																		if (cpr != null) {
																			try {
																				cpr
																						.closeRecordStore();
																			} catch (final RecordStoreException e) {
																			}
																		}
																	}
																	// для всех каналов пакета
																	// читаем из
																	// конкатенации
																	for (int j = firstStart; j <= i; ++ j) {
																		if (tail[k][j
																				- firstStart] > 0) {
																			final byte[] chdata = new byte[tail[k][j
																					- firstStart]];
																			dataInput.readFully(chdata);
																			// записываем
																			// в хранилище
																			// дня
																			try {
																				// Channel data is saved under the day number, the
																				// entry's recordId and the batch time; slices of
																				// size 0 are skipped before this point.
																				final PageEntry entry = PageEntry.loadEntry(selection[j]);
																				if (chdata.length > 0) {
																					Alarm.saveChannelDay(dayIds[k], entry.recordId, now,
																							false, chdata);
																				}
																			} catch (RecordStoreFullException e) {
																				MainMenuListener
																						.getMenu(this.listener).title = "Недостаточно места для сохранения программы. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
																						+ e
																								.toString();
																				break mainLoop;
																			} catch (RecordStoreException e) {
																				MainMenuListener
																						.getMenu(this.listener).title = "Ошибка при сохранении программы. "
																						+ e
																								.toString();
																				break mainLoop;
																			}
																		}
																		// The first term covers earlier batches, the second
																		// the days finished in this batch, and the third the
																		// channels of the current day. For 4 channels, a
																		// batch of channels 2 and 3, 2 days, k = 1, j = 3
																		// and scale 1000: 500 + 250 + 8000/32 = 250, giving
																		// 1000.
																		if (!Settings.isAnnouncesOn() && !Settings.isPositiveOn()) {
																			setProgress(1000 * firstStart / selection.length
																					+ 1000 * (i + 1 - firstStart) * k
																					/ (selection.length * daysNumber)
																					+ 1000 * (i + 1 - firstStart) * (j + 1)
																					/ (selection.length * selection.length * daysNumber));
																		} else {
																			setProgress(500 * firstStart / selection.length
																					+ 500 * (i + 1 - firstStart) * k
																					/ (selection.length * daysNumber)
																					+ 500 * (i + 1 - firstStart) * (j + 1)
																					/ (selection.length * selection.length * daysNumber));
																		}
																	}
																}
																// запомнить время загрузки
																// для каналов пакета
																for (int k = firstStart; k <= i; ++ k) {
																	final PageEntry entry = PageEntry.loadEntry(selection[k]);
																	entry.count = now;
																	try {
																		entry.save();
																	} catch (RecordStoreException e) {
																	} catch (IOException e) {
																	}
																}
																// After the batch, progress is the share of channels
																// done: for i = 1 of 4 channels this gives 500, or
																// 250 when announcements follow.
																if (!Settings.isAnnouncesOn() && !Settings.isPositiveOn()) {
																	setProgress(1000 * (i + 1) / selection.length);
																} else {
																	setProgress(500 * (i + 1) / selection.length);
																}
															}
														}
													}
													// идентификаторы анонсов
													else if (type == 0x02) {
														// Positive ids are queued for the selected-channel
														// pass when announcements are on, and negative ids
														// for the own-program pass when positive is on.
														// Zero, ids already stored and ids already queued
														// are dropped.
														int anLen = dataInput.readUnsignedShort();
														if (anLen > 0) {
															// зачитать массив
															// идентификаторов
															for (int k = 0; k < anLen; ++ k) {
																int anid = dataInput.readInt();
																final Integer avalue = new Integer(anid);
																if (anid > 0
																		&& Settings.isAnnouncesOn()
																		&& !Announcement.containsId(anid)
																		&& !selectedAnnouncesIds.contains(avalue))
																	selectedAnnouncesIds.addElement(avalue);
																else if (anid < 0
																		&& Settings.isPositiveOn()
																		&& !Announcement.containsId(anid)
																		&& !ownAnnouncesIds.contains(avalue))
																	ownAnnouncesIds.addElement(avalue);
															}
														}
													}
													// сообщение сервера
													else if (type == 0x03) {
														// readUTF expects a two-byte length before the text,
														// so the block's length is written back in front:
														// dlen 300 gives prefix bytes 1 and 44.
														final int dlen = dataInput.readUnsignedShort();
														final byte[] idata = new byte[2 + dlen];
														idata[0] = (byte) (dlen >> 8 & 0x00FF);
														idata[1] = (byte) (dlen & 0x00FF);
														dataInput.readFully(idata,
																2, dlen);
														DataInputStream d = new DataInputStream(
																new ByteArrayInputStream(
																		idata));
														// читаем сообщение
														String der = d.readUTF();
														d.close();
														// показываем окно
														MainMenuListener.getMenu(this.listener).messageShown = true;
														// The message is shown as a one-entry schedule. If a
														// new-version notice already holds pendingScreen, it
														// moves to announceScreen so the message takes its
														// place.
														final ProgramSchedule schedule = new ProgramSchedule();
														schedule
																.setText("Сообщение");
														final SortedItemVector programs = new SortedItemVector();
														final ProgramEntry pe = new ProgramEntry(
																-1, -1, null, 0,
																der, 0);
														programs.insertSorted(pe);
														schedule
																.setPrograms(programs);
														if (MainMenuListener.getMenu(this.listener).newVersionShown) {
															Main.midlet.canvas.announceScreen = (BaseScreen) Main.midlet.canvas.pendingScreen;
														}
														Main.midlet.canvas.pendingScreen = schedule;
														Main.midlet.canvas.pendingFooter =
														Main.midlet.get_nextToMainMenuFooter();
													}
													// код версии
													else if (type == 0x04) {
														// The version code is saved at once, apart from the
														// final settings save.
														Settings.setVersionCode(dataInput.readUnsignedShort());
														Settings.save();
													}
													// проверка новой версии
													else if (type == 0x05) {
														int major = dataInput.readUnsignedByte();
														int minor = dataInput.readUnsignedByte();
														int patch = dataInput.readUnsignedByte();
														int smajor, sminor, spatch;
														// Compares the server's three bytes with
														// MIDlet-Version split at the dots: "1.2.3" gives 1,
														// 2, 3, and "1.2" gives 1, 2 and patch 0. The server
														// version is newer when major, then minor, then
														// patch is greater.
														if (Settings.isUpdateCheck()) {
															String m = Main.midlet.getAppProperty("MIDlet-Version");
															int start = 0, end = m.indexOf('.', start);
															smajor = Integer.parseInt(m.substring(start, end));
															start = end + 1;
															end = m.indexOf('.', start);
															if (end < 0) {
																end = m.length();
																spatch = 0;
															} else {
																spatch = Integer.parseInt(m.substring(end + 1, m.length()));
															}
															sminor = Integer.parseInt(m.substring(start, end));
															if (major > smajor
																	|| major == smajor && (minor > sminor
																	|| minor == sminor && patch > spatch)) {
																MainMenuListener.getMenu(this.listener).newVersionShown = true;
																final ProgramSchedule schedule = new ProgramSchedule();
																schedule.setText("Новая версия");
																final SortedItemVector programs = new SortedItemVector();
																StringBuffer message = new StringBuffer();
																message.append("Доступна новая версия (");
																message.append(major);
																message.append('.');
																message.append(minor);
																message.append('.');
																message.append(patch);
																message.append(") мидлета.");
																// The install question needs both the update
																// permission and non-empty extra params. The footer
																// choice below depends only on the extra params.
																if (Settings.isUpdateAllowed() && Settings.getExtraParams().length() > 0) {
																	message.append(" Установить новую версию?");
																}

																programs.insertSorted(new ProgramEntry(-1, -1, null, 0, message.toString(), 0));
																schedule.setPrograms(programs);
																// If a server message already holds pendingScreen,
																// the notice waits in announceScreen instead.
																if (MainMenuListener.getMenu(this.listener).messageShown) {
																	Main.midlet.canvas.announceScreen = schedule;
																} else {
																	Main.midlet.canvas.pendingScreen = schedule;
																	if (Settings.getExtraParams().length() > 0) {
																		Main.midlet.canvas.pendingFooter = Main.midlet.get_newVersionFooter();
																	} else {
																		Main.midlet.canvas.pendingFooter = Main.midlet.get_nextToMainMenuFooter();
																	}
																}
															}
														}
													}
													totalLen -= length;
												}
											} else {
												// ответ без длины содержит текст ошибки
												MainMenuListener.getMenu(this.listener).title = dataInput.readUTF();
											}
											dataInput.close();
											// Success: stop retrying this batch.
											attempt = 3;
										} catch (final OutOfMemoryError e) {
											MainMenuListener
													.getMenu(this.listener).title = "Недостаточно оперативной памяти для загрузки телепрограммы. Уменьшите количество одновременно загружаемых каналов. "
													+ e.toString();
											break mainLoop;
										} catch (final SecurityException e) {
											MainMenuListener
													.getMenu(this.listener).title = "Подключение запрещено. Проверьте разрешения программы. "
													+ e.toString();
											break mainLoop;
										} catch (final ConnectionNotFoundException e) {
											MainMenuListener
													.getMenu(this.listener).title = "Ошибка при соединении. Проверьте настройки. "
													+ e.toString();
											break mainLoop;
										} catch (final InterruptedIOException e) {
											// повторить попытку
											MainMenuListener
													.getMenu(this.listener).title = "Подключение прервано. "
													+ e.toString();
										} catch (final IOException e) {
											// повторить попытку
											MainMenuListener
													.getMenu(this.listener).title = "Ошибка при передаче. "
													+ e.toString();
										} finally {
											// Runs on success, on retry and on break, so streams
											// and the connection are closed on every path out of
											// an attempt.
											try {
												if (dataInput != null)
													dataInput.close();
												if (output != null)
													output.close();
											} catch (final IOException e) {
											}
											if (hcon != null) {
												try {
													hcon.close();
													hcon = null;
												} catch (final IOException e) {
												}
											}
										}
									}

									// Clearing the buffer makes the next channel start a new batch
									// and set firstStart.
									channels.setLength(0);
								}
							}

							// загрузить анонсы
							if (MainMenuListener.getMenu(this.listener).title == null
									&& (Settings.isAnnouncesOn() || Settings
											.isPositiveOn())) {

								setStatus("Загружаются анонсы, подождите.");
								refresh();

								// AMOUNT is fixed before the queues are drained, so progress is
								// 500 + 500·done/AMOUNT; with 10 ids and 4 done it is 700.
								final int AMOUNT = selectedAnnouncesIds.size()
										+ ownAnnouncesIds.size();
							announceLoop:
								for (int pass = 0; pass < 2; ++ pass) {
									StringBuffer aidstring = new StringBuffer();
									Vector ids = new Vector();
									int k = 0;
									// Ids are taken from the head of the queue. A batch is sent
									// once it reaches getAnnounceBatchSize or the queue is empty.
									while (selectedAnnouncesIds.size() > 0) {
										if (aidstring.length() > 0) {
											aidstring.append(',');
										}
										aidstring
												.append(((Integer) selectedAnnouncesIds
														.elementAt(0))
														.intValue());
										ids
												.addElement(selectedAnnouncesIds
														.elementAt(0));
										selectedAnnouncesIds
												.removeElementAt(0);

										if (ids.size() >= Settings
												.getAnnounceBatchSize()
												|| selectedAnnouncesIds.size() == 0) {
											if (ids.size() > 0) {
												// Up to three attempts per batch; success sets j to
												// 3.
												for (int j = 1; j <= 3 && !isCancelled(); ++ j) {
													MainMenuListener.getMenu(this.listener).title = null;

													StringBuffer param = new StringBuffer();
													param.append("id=");
													param.append(sid);
													param.append("&aid=");
													param.append(aidstring
															.toString());
													param.append("&enc=");
													param.append("cp1251");
													OutputStream output = null;
													DataInputStream dataInput = null;
													try {
														// Requests announcement bodies for the
														// comma-separated ids in aidstring.
														hcon = (HttpConnection) Connector
																.open("http://schedule.example/get_announce.php");
														hcon.setRequestMethod(HttpConnection.POST);
														hcon.setRequestProperty(
																		"Content-Type",
																		"application/x-www-form-urlencoded");
														output = hcon
																.openOutputStream();
														output.write(param
																.toString()
																.getBytes());
														output.close();
														final int response = hcon
																.getResponseCode();
														if (response != HttpConnection.HTTP_OK) {
															throw new java.io.IOException(
																	"HTTP response code: "
																			+ response
																			+ " "
																			+ hcon
																					.getResponseMessage());
														}
														// load stream
														dataInput = hcon
																.openDataInputStream();
														int len = (int) hcon
																.getLength();
														if (len > 0) {
															int[] anIds;
															// для нескольких анонсов сервер
															// присылает их идентификаторы
															if (ids.size() > 1) {
																anIds = new int[dataInput
																		.readUnsignedShort()];
																for (int n = 0; n < anIds.length; ++ n) {
																	anIds[n] = dataInput
																			.readInt();
																}
																len -= 2 + 4 * anIds.length;
															} else {
																anIds = new int[] { ((Integer) ids
																		.elementAt(0)).intValue() };
															}

															// Save mode stores the whole compressed remainder
															// once, under all ids of the reply together.
															if (Settings
																	.isSaveAnnounces()) {
																// сохраняем сжатые анонсы целиком
																try {
																	byte[] compressed = new byte[len];
																	dataInput
																			.readFully(compressed);
																	Announcement
																			.store(anIds, compressed);
																} catch (RecordStoreFullException e) {
																	MainMenuListener
																			.getMenu(this.listener).title = "Недостаточно места для сохранения анонсов. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
																			+ e
																					.toString();
																	break announceLoop;
																} catch (RecordStoreException e) {
																	MainMenuListener
																			.getMenu(this.listener).title = "Ошибка при сохранении анонсов. "
																			+ e
																					.toString();
																	break announceLoop;
																}
															} else {
																// размеры распакованных анонсов
																int[] sizes = null;
																// Several ids come with one unpacked size each; a
																// single id takes all unpacked bytes through
																// available().
																if (anIds.length > 1) {
																	sizes = new int[anIds.length];
																	for (int n = 0; n < sizes.length; ++ n) {
																		sizes[n] = dataInput
																				.readUnsignedShort();
																	}
																	len -= 2 * sizes.length;
																}
																byte[] compressed = new byte[len];
																dataInput
																		.readFully(compressed);
																byte[] buf;
																try {
																	buf = ByteCompressor
																			.decompress(compressed);
																} catch (final OutOfMemoryError e) {
																	PageEntry
																			.reset();
																	buf = ByteCompressor
																			.decompress(compressed);
																}
																dataInput = new DataInputStream(
																		new ByteArrayInputStream(
																				buf));
																for (int n = 0; n < anIds.length; ++ n) {
																	if (anIds.length == 1) {
																		sizes = new int[] { dataInput
																				.available() };
																	}
																	byte[] chdata = new byte[sizes[n]];
																	dataInput
																			.readFully(chdata);
																	if (chdata.length > 0) {
																		try {
																			Announcement
																					.store(
																							new int[] { anIds[n] },
																							chdata);
																		} catch (RecordStoreFullException e) {
																			MainMenuListener
																					.getMenu(this.listener).title = "Недостаточно места для сохранения анонса. Удалите старые данные, выберите меньше каналов или отключите загрузку анонсов. "
																					+ e
																							.toString();
																			break announceLoop;
																		} catch (RecordStoreException e) {
																			MainMenuListener
																					.getMenu(this.listener).title = "Ошибка при сохранении анонса. "
																					+ e
																							.toString();
																			break announceLoop;
																		}
																	}
																	// Progress counts ids from earlier batches (k) plus
																	// the n + 1 stored from this batch.
																	setProgress(500 + 500
																			* (k + n + 1)
																			/ AMOUNT);
																}
															}
														}
														dataInput.close();
														j = 3;
													} catch (final OutOfMemoryError e) {
														MainMenuListener
																.getMenu(this.listener).title = "Недостаточно оперативной памяти для загрузки анонсов. Уменьшите количество одновременно загружаемых анонсов. "
																+ e
																		.toString();
														break announceLoop;
													} catch (final SecurityException e) {
														MainMenuListener
																.getMenu(this.listener).title = "Подключение запрещено. Проверьте разрешения программы. "
																+ e
																		.toString();
														// This break leaves only the retry loop; the title
														// check after the loop then ends the announcement
														// phase.
														break;
													} catch (final ConnectionNotFoundException e) {
														MainMenuListener
																.getMenu(this.listener).title = "Ошибка при соединении. Проверьте настройки. "
																+ e
																		.toString();
														break;
													} catch (final InterruptedIOException e) {
														// повторить попытку
														MainMenuListener
																.getMenu(this.listener).title = "Подключение прервано. "
																+ e
																		.toString();
													} catch (final IOException e) {
														// повторить попытку
														MainMenuListener
																.getMenu(this.listener).title = "Ошибка при передаче. "
																+ e
																		.toString();
													} finally {
														try {
															if (dataInput != null)
																dataInput.close();
															if (output != null)
																output.close();
														} catch (final IOException e) {
														}
														if (hcon != null) {
															try {
																hcon
																		.close();
																hcon = null;
															} catch (final IOException e) {
															}
														}
													}
												}
												// a batch that failed ends the loading with its error
												if (MainMenuListener.getMenu(this.listener).title != null) {
													break announceLoop;
												}
											}
											// Resets the batch; k advances by the number of ids
											// just handled.
											aidstring = new StringBuffer();
											k = k + ids.size();
											ids = new Vector();
											int rate = 500 + 500 * k
													/ AMOUNT;
											setProgress(rate);
										}
									}
									// After the second pass, selectedAnnouncesIds is null, which
									// does no harm because the loop ends there.
									selectedAnnouncesIds = ownAnnouncesIds;
									ownAnnouncesIds = null;
								}
							}
							// Only a full, uncancelled run saves settings, refreshes the day list
							// and rebuilds its drawing buffers at full width and header-plus-body
							// height.
							if (MainMenuListener.getMenu(this.listener).title == null
									&& !isCancelled())
							{
								Settings.setAnnouncesOn(Settings.isAnnouncesOn());
								Settings.setPositiveOn(Settings.isPositiveOn());
								Settings.save();
								DayListScreen.refresh(MainMenuListener.getMenu(this.listener));
								MainMenuListener.getMenu(this.listener).createBuffers(MainMenuListener.getMenu(this.listener).getTotalWidth(),
				            		MainMenuListener.getMenu(this.listener).getBodyHeight() + MainMenuListener.getMenu(this.listener).getHeaderHeight());
							}
						}

						// Plays the notification sound when enabled, then turns a non-null title
						// into an error screen.
						public final void update() {
							if (Settings.isNotifyOn()) {
								Main.midlet.canvas.playMusic();
							}
							if(MainMenuListener.getMenu(this.listener).title!=null)
							{
								// показать сообщение об ошибке
								if (MainMenuListener.getMenu(this.listener).newVersionShown
									|| MainMenuListener.getMenu(this.listener).messageShown) {
									// When the reply queued a message or version screen, the
									// current screen is kept as returnScreen before the error
									// takes pendingScreen.
									Main.midlet.canvas.returnScreen =
										(BaseScreen) Main.midlet.canvas.screen;
								}
								final ProgramSchedule schedule = new ProgramSchedule();
								schedule.setText("Ошибка");
								final SortedItemVector programs = new SortedItemVector();
								final ProgramEntry pe = new ProgramEntry(-1, -1,
										null, 0,
										MainMenuListener.getMenu(this.listener).title, 0);
								programs.insertSorted(pe);
								// Cleared so the next run starts with no error.
								MainMenuListener.getMenu(this.listener).title = null;
								schedule.setPrograms(programs);
								Main.midlet.canvas.pendingScreen = schedule;
								Main.midlet.canvas.pendingFooter = Main.midlet.get_nextToMainMenuFooter();
								Main.midlet.canvas.returnToPendingScreen();
							}
						}
					});
			return;
		} else if (command == menu.deleteIndex) {
			Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
			// Nine fixed entries; ClearDataTask acts on the chosen position, so their order must
			// match it.
			TimedTextItem[] clearMenuItems = new TimedTextItem[9];
			clearMenuItems[0] = new TimedTextItem("Временно распакованную программу");
			clearMenuItems[1] = new TimedTextItem("Программу до сегодня");
			clearMenuItems[2] = new TimedTextItem("Программу до начала недели");
			clearMenuItems[3] = new TimedTextItem("Всю программу");
			clearMenuItems[4] = new TimedTextItem("Неиспользуемые анонсы");
			clearMenuItems[5] = new TimedTextItem("Анонсы сериалов");
			clearMenuItems[6] = new TimedTextItem("Анонсы фильмов");
			clearMenuItems[7] = new TimedTextItem("Все анонсы");
			clearMenuItems[8] = new TimedTextItem("Все данные");
			Main.midlet.canvas.setScreen(new ItemListMenu("Период", clearMenuItems,
					new ClearDataTask(this)));
			Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
			return;
		} else if (command == menu.memoryIndex) {
			Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
			// Store sizes are summed by name: "pr" or "sel" prefixes, "cpr", "ch", an "an" prefix,
			// and all others as settings. free comes only from the first store in the last group
			// and stays 0 if there is none.
			int used = 0, cprused = 0, selused = 0, anused = 0, saved = 0, free = 0;
			RecordStore rs = null;
			String[] list = RecordStore.listRecordStores();
			if (list != null) {
				for (int i = 0; i < list.length; ++ i) {
					try {
						// Stores are opened without create; one that fails to open or to report
						// its size is skipped.
						rs = RecordStore.openRecordStore(list[i], false);
						if(list[i].startsWith("pr") || list[i].startsWith("sel")) {
							selused += rs.getSize();
						} else if(list[i].equals("cpr")) {
							cprused = rs.getSize();
						} else if(list[i].equals("ch")) {
							used = rs.getSize();
						} else if(list[i].startsWith("an")) {
							anused = anused + rs.getSize();
						} else {
							if(free == 0)
								free = rs.getSizeAvailable();
							saved = saved + rs.getSize();
						}
						rs.closeRecordStore();
						rs = null;
					} catch (RecordStoreException e) {
					} finally {
						if(rs != null) {
							try {
								rs.closeRecordStore();
								rs = null;
							} catch (RecordStoreException e) {
							}
						}
					}
				}
			}
			final ProgramSchedule schedule = new ProgramSchedule();
			schedule.setText("Память");
			SortedItemVector programs = new SortedItemVector();
			// Each figure is shown as a label entry followed by a value entry.
			ProgramEntry pe = new ProgramEntry(-1, -1,
					null, 0, "Занято списком каналов:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(used) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Занято программой (в том числе временно распакованной):", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(selused) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Занято сжатой программой:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(cprused) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Занято анонсами:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(anused) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Занято настройками:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(saved) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Свободно:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(free) + " байт", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, "Всего оперативной памяти:", 0);
			programs.insertSorted(pe);
			pe = new ProgramEntry(-1, -1,
					null, 0, String.valueOf(Runtime.getRuntime().totalMemory())
					+ " байт", 0);
			programs.insertSorted(pe);
			schedule.setPrograms(programs);
			Main.midlet.canvas.setScreen(schedule);
			Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
			return;
		} else if (command == menu.helpIndex) {
			Main.midlet.canvas.setFooter(Main.midlet.get_emptyFooter());
			final ProgramSchedule schedule = new ProgramSchedule();
			schedule.setText("Помощь");
			final SortedItemVector programs = new SortedItemVector();
			final String id = Settings.getProgramId();
			// Add-Version is optional and appended straight after the version.
			String addVersion = Main.midlet.getAppProperty("Add-Version");
			if(addVersion == null) {
				addVersion = "";
			}
			final ProgramEntry pe = new ProgramEntry(-1, -1,
					null,
					0,
					Main.midlet.getAppProperty("MIDlet-Name")
					+ " версия "
					+ Main.midlet.getAppProperty("MIDlet-Version")
					+ addVersion
					+ "\nCopyright © 2006 John Smith\nhttp://"
					+ "schedule.example" + "/\n\n"
					+  Resources.translate("help_text")
					+ "\n\nИдентификатор программы: "
					+ id
					+ "\nРазмер экрана: " + Main.midlet.canvas.width + "x" + Main.midlet.canvas.height, 0);
			programs.insertSorted(pe);
			// Three cases: reminders off, no alert set (time 0 or less), or details of the next
			// alert.
			if(!Settings.isRemindersEnabled()) {
				final ProgramEntry pr = new ProgramEntry(-1, -1,
						null,
						0,
						"Напоминание не включено в настройках", 0);
				programs.insertSorted(pr);
			} else {
				if(Main.midlet.getAlertTime() <= 0) {
					final ProgramEntry pr = new ProgramEntry(-1, -1,
							null,
							0,
							"Напоминание не установлено", 0);
					programs.insertSorted(pr);
				} else {
					// Holds the alert's start minute, zero-padded: 5 becomes "05".
					int second = Main.midlet.getAlertItem().getStartMinute();
					StringBuffer sb = new StringBuffer();
					if(second < 10) {
						sb.append("0");
					}
					sb.append(second);
					// Minutes left are the alert time minus the current minutes since 1970 shifted
					// by the time zone and daylight offsets; an alert at 1000 with a shifted now
					// of 970 shows 30.
					final ProgramEntry pr = new ProgramEntry(-1, -1,
						null,
						0,
						"Следующее напоминание через "
						+ (Main.midlet.getAlertTime() - (System
								.currentTimeMillis()
								/ 60000 + Settings.getTimeZoneOffset()
								+ Settings.getDaylightOffset()))
						+ " мин.\n"
						+ Main.midlet.getAlertItem().getStartHour()
						+ ":" + sb.toString() + " "
						+ Main.midlet.getAlertItem().title
						+ " ("
						+ Main.midlet.getAlertItem().timeZoneOffset
						+ ")", 0);
					programs.insertSorted(pr);
				}
			}
			schedule.setPrograms(programs);
			Main.midlet.canvas.setScreen(schedule);
			Main.midlet.canvas.setFooter(Main.midlet.get_backToMainMenuFooter());
			return;
		}
	}

	/**
	 * Lets the nested task reach the private screen field through its saved listener.
	 */
	public static DayListScreen getMenu(MainMenuListener listener) {
		return listener.menu;
	}
}
