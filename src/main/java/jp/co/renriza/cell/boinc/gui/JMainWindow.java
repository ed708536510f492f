/*
 * Builds and runs the main Swing window of a client that works on results for attached projects:
 * tabs list projects, results, file transfers and messages, and a fifth tab shows application
 * graphics, all read from the shared client state in PublicVariables.gstate. The constructor
 * builds menus, tables and popups in a fixed order, creates and initialises the client state,
 * restores window settings from a properties file and starts a java.util.Timer. On each tick the
 * JTimer task drives the client's work loop under a lock on the state, then asks the event thread
 * to redraw. UpdateGUI copies the state into the selected tab's table only, matching rows by
 * position, and helper methods turn state codes into translated status strings. Menu and popup
 * actions go through actionPerformed to command methods, and OnCommandExit stops the timer, shuts
 * the client down and saves settings.
 */
package jp.co.renriza.cell.boinc.gui;

import com.l2fprod.gui.plaf.skin.Skin;
import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

import jp.co.renriza.cell.boinc.Active_Task;
import jp.co.renriza.cell.boinc.Active_Task_Set;
import jp.co.renriza.cell.boinc.ClientMessages;
import jp.co.renriza.cell.boinc.Client_State;
import jp.co.renriza.cell.boinc.Language;
import jp.co.renriza.cell.boinc.Log_Flags;
import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.Pers_File_Xfer;
import jp.co.renriza.cell.boinc.Project;
import jp.co.renriza.cell.boinc.PublicFunctions;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc.Result;
import jp.co.renriza.cell.boinc._String;
import jp.co.renriza.cell.boinc._double;
import jp.co.renriza.cell.org.AppGraphicsPanel;
import jp.co.renriza.cell.org.CellComputingTableModel;
import jp.co.renriza.cell.org.ProgressBarCellRenderer;
import jp.co.renriza.cell.util.BrowserLauncher;

public class JMainWindow extends JFrame implements MouseListener,
		ChangeListener, ActionListener {
	/**
	 * Card names for the default image panel and the application graphics panel inside t_graphic's
	 * CardLayout; showDefaultGraphics and showAppGraphics switch cards by these keys.
	 */
	private static final String APP_GRAPHIC_PANEL_NAME = "APP";
	private static final String DEFAULT_GRAPHIC_PANEL_NAME = "DEFAULT";

	/**
	 * The constructor gives each of these lists a single element: the client state's whole
	 * projects, active tasks or network transfer collection, not one entry per item.
	 */
	private LinkedList array_projects;
	private LinkedList array_result;
	private LinkedList array_transfer;

	private JPopupMenu pop_project;
	private JPopupMenu pop_result;
	private JPopupMenu pop_transfer;
	private JPopupMenu pop_message;

	private JMenuItem pop_proj_web;
	private JMenuItem pop_proj_reset;
	private JMenuItem pop_proj_detach;
	private JMenuItem pop_proj_update;
	private JMenuItem pop_res_show;
	private JMenuItem pop_trans_retry;
	private JMenuItem pop_mess_copy;
	/**
	 * Popup that mousePressed shows; stateChanged picks it from pop_menus by tab index, and it
	 * starts as the project popup.
	 */
	private JPopupMenu pop_current;
	/**
	 * Order is project, result, transfer, message, so the list index equals the index of the
	 * matching tab in t_pane.
	 */
	private ArrayList pop_menus;

	private JMenuBar m_bar;
	private JMenu m_file;
	private JMenu m_setting;
	private JMenu m_help;
	private JMenuItem mi_run_always;
	private JMenuItem mi_run;
	private JMenuItem mi_suspend;
	private JMenuItem mi_runbenchmarks;
	private JMenuItem mi_hide;
	private JMenuItem mi_quit;
	private JMenuItem mi_attach_to_project;
	private JMenuItem mi_set_proxy;
	private JMenuItem mi_about;
	private JMenu m_lookAndFeel;
	/**
	 * mi_lookAndFeels[i] is built from lookAndFeels[i]; actionPerformed relies on the two arrays
	 * sharing indexes to find the class name of a clicked item.
	 */
	private JMenuItem[] mi_lookAndFeels;
	private UIManager.LookAndFeelInfo[] lookAndFeels;
	private JMenu m_skinlf;
	/**
	 * Items for ".zip" theme packs found in THEME_FOLDER; the item text is the file name without
	 * the suffix and is used directly as the skin name.
	 */
	private ArrayList mi_skinlfs;
	private ArrayList skins;

	private static final String THEME_FOLDER = "Theme";
	/**
	 * Holds a look-and-feel class name or a skin name, whichever was applied last with success;
	 * SaveUserSettings stores it under the key whose candidates it matches.
	 */
	private String now_lf = "";

	/**
	 * Text is set by LoadLanguage, so createAdvertisement has to run before it.
	 */
	private JLabel advert;

	// ウィンドウ
	JTabbedPane t_pane;
	JPanel t_project;
	JPanel t_result;
	JPanel t_transfer;
	JPanel t_message;
	JPanel t_graphic;

	// テーブル
	JTable table_proj;
	JTable table_resul;
	JTable table_trans;
	JTable table_mess;

	// スクロールペイン
	JScrollPane scr_proj;
	JScrollPane scr_res;
	JScrollPane scr_trans;
	JScrollPane scr_mess;

	// テーブルモデル
	DefaultTableModel dtm_proj;
	DefaultTableModel dtm_resul;
	DefaultTableModel dtm_trans;
	DefaultTableModel dtm_mess;

	// ヘッダー
	String[] table_proj_header = { "Project", "Account", "Total Credit",
			"Avg. Credit", "Resource Share" };
	/**
	 * Initial column names only. LoadLanguage replaces every header, and for results it passes
	 * eight names, which widens that model to eight columns that UpdateGUI then fills.
	 */
	String[] table_resul_header = { "Project", "Application", "Name",
			"CPU time", "Progress" };
	String[] table_trans_header = { "Project", "File", "Progress", "Size",
			"Time", "Speed", " Status", "Type" };
	String[] table_mess_header = { "Project", "Time", "Message" };

	// ステータスメッセージ
	String[] status_message = { "New", "Running", "Ready to run",
			"Computation error", "Ready to report", "Acknowledged",
			"Error: invalid state", "Completed", "Uploading", "Downloading",
			"Retry in", "Download failed", "Upload failed", "Suspended" };

	/**
	 * Prefixes of the per-column width keys in the settings file, e.g. "results-4"; the order must
	 * match the tables arrays in LoadUserSettings and SaveUserSettings.
	 */
	String[] tab_name = { "projects", "results", "transfers", "messages" };
	Language language;

	// タイマー
	Timer gui_timer;
	/**
	 * The JTimer task is kept apart from its Timer so OnCommandExit can cancel both.
	 */
	JTimer main_timer;

	/**
	 * Translated dialog templates that contain "%1" for the project name; the reset and detach
	 * commands substitute the name and put "%1" back afterwards.
	 */
	private String m_DialogDetachQuery;
	private String m_DialogResetQuery;

	private static final int DEF_COL_WIDTH = 80;

	private static String TITLE = "cell computing";

	ImageIcon icon;
	/**
	 * Streams the constructor points System.out and System.err at; ClearProjectItems writes its
	 * error line to stderr.
	 */
	PrintStream stdout;
	PrintStream stderr;

	// Applications Graphics Panel
	private JPanel defaultGraphicPanel;
	private JPanel appGraphicPanel;

	/**
	 * When true, selecting the graphics tab starts painting the first active task; onGraphic,
	 * offGraphic and LoadUserSettings keep it equal to mi_AutoGraphics.
	 */
	private boolean autoGraphicDraw = false;
	private JCheckBoxMenuItem mi_AutoGraphics;

	// constructor
	public JMainWindow(Language lang) throws ClassNotFoundException {
		// Only the title stays fixed; LoadLanguage translates menus, tabs and headers but not
		// this.
		super(TITLE);
		language = lang;
		setIconImage(getImageIcon(Macro.IMG_ICON).getImage());
		icon = getImageIcon(Macro.IMG_ABOUT_DIALOG_ICON);

		// Closing the window takes the same path as the Exit menu item, so shutdown and saving
		// settings happen either way.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				OnCommandExit();
			}
		});

		// Build order matters: createTabTable adds both graphics panels, createPopupMenu attaches
		// listeners to the tables made there, changeLookAndFeel refreshes the popups, and
		// LoadLanguage needs every menu item, table and the advert label.
		createMenuBar();
		defaultGraphicPanel = new JPanel();
		appGraphicPanel = new AppGraphicsPanel();
		createDefaultGraphicPanel();

		// Published before the client state is created so other code can reach this window through
		// PublicVariables.
		PublicVariables.g_myWnd = this;

		createTabTable();
		createPopupMenu();
		createAdvertisement();
		// The system look and feel is a starting point; LoadUserSettings may replace it with a
		// saved look or skin.
		changeLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		LoadLanguage();
		// Must come after LoadLanguage: setColumnIdentifiers there makes each JTable rebuild its
		// columns from the model, which would drop renderers set earlier.
		setProgressBarCellRenderer();

		// After this, printStackTrace and other console output go to the two files; if either file
		// cannot be opened the streams stay as they were.
		try {
			stdout = new PrintStream(new FileOutputStream(Macro.STDOUT_FILE_NAME));
			stderr = new PrintStream(new FileOutputStream(Macro.STDERR_FILE_NAME));
			System.setOut(stdout);
			System.setErr(stderr);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}

		PublicVariables.log_flags = new Log_Flags();
		PublicVariables.log_messages = new ClientMessages();
		PublicFunctions.read_log_flags();
		PublicVariables.gstate = new Client_State();
		int retval;
		// The init result is checked only after the settings and lists below are set up; a
		// non-zero value calls OnCommandExit before the timer exists.
		retval = PublicVariables.gstate.init();
		// Runs after the client state exists, because selecting the saved tab can fire
		// stateChanged, which refreshes that tab from the state.
		LoadUserSettings();
		array_projects = new LinkedList();
		array_result = new LinkedList();
		array_transfer = new LinkedList();
		array_projects.add(PublicVariables.gstate.getProjects());
		array_result.add(PublicVariables.gstate.getActive_tasks());
		array_transfer.add(PublicVariables.gstate.getNet_xfers());

		if (retval != 0) {
			OnCommandExit();
		}

		// Only when the global preferences file is missing: allow running on batteries and while
		// the user is active, with zero idle time before running.
		if (should_request_global_prefs()) {
			PublicVariables.gstate.getGlobal_prefs().setRun_on_batteries(true);
			PublicVariables.gstate.getGlobal_prefs()
					.setRun_if_user_active(true);
			PublicVariables.gstate.getGlobal_prefs().setIdle_time_to_run(0);
		}

		// Command-line arguments are parsed after those defaults, so they are applied last.
		PublicVariables.gstate.parse_cmdline(PublicVariables.argc,
				PublicVariables.argv);

		// タイマーの生成
		gui_timer = new Timer();
		main_timer = new JTimer();

		// 1秒毎にタイマーをセット
		gui_timer.schedule(main_timer, Macro.GUI_WAIT, Macro.GUI_WAIT);

		// Fills the selected tab once now instead of waiting for the first timer pass.
		UpdateGUI(PublicVariables.gstate);

		// チェックボックスの状態を読み込んだステータスで合わせる
		// 1: 常に実行, 3: 一時停止, その他: 設定に従って実行
		switch (PublicVariables.gstate.getUser_run_request()) {
		case Macro.USER_RUN_REQUEST_ALWAYS:
			mi_run_always.setSelected(true);
			break;
		case Macro.USER_RUN_REQUEST_NEVER:
			mi_suspend.setSelected(true);
			break;
		default:
			mi_run.setSelected(true);
			break;
		}
		PublicVariables.gstate.restart_tasks();

		// ウィンドウを表示する
		setVisible(true);
	}

	/**
	 * 指定したLookAndFeelに変更する。
	 * 
	 * @param ui_name
	 *            ユーザーインターフェース名
	 * @return 変更に成功(true) / 失敗(false)
	 */
	private boolean changeLookAndFeel(String ui_name) {
		// A null name, as from a missing "lookandfeel" setting, changes nothing and returns false.
		if (ui_name == null)
			return false;

		try {
			UIManager.setLookAndFeel(ui_name);
			// Popup menus are not in the frame's component tree while hidden, so each is refreshed
			// by hand or it would keep the old look.
			SwingUtilities.updateComponentTreeUI(pop_message);
			SwingUtilities.updateComponentTreeUI(pop_project);
			SwingUtilities.updateComponentTreeUI(pop_transfer);
			SwingUtilities.updateComponentTreeUI(pop_result);
			// now_lf changes only on success, so SaveUserSettings stores the last look that really
			// applied.
			now_lf = ui_name;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this,
					"LookAndFeelの変更に失敗しました。"
							+ "\n一部のLookAndFeelはこのOSに対応していない場合があります。");
			return false;
		}

		SwingUtilities.updateComponentTreeUI(this);
		return true;
	}

	/**
	 * Loads THEME_FOLDER/<name>.zip as a theme pack, e.g. "Theme/blue.zip" for the name "blue",
	 * and installs SkinLookAndFeel for the frame and the four popups; a null name returns false,
	 * and any failure shows a dialog and returns false.
	 */
	private boolean changeSkinLF(String skin_name) {
		if (skin_name == null)
			return false;

		String path = THEME_FOLDER + File.separator + skin_name + ".zip";

		try {
			Skin skin = SkinLookAndFeel.loadThemePack(path);
			SkinLookAndFeel.setSkin(skin);
			SkinLookAndFeel lnf = new SkinLookAndFeel();

			UIManager.setLookAndFeel(lnf);

			SwingUtilities.updateComponentTreeUI(this);

			SwingUtilities.updateComponentTreeUI(pop_message);
			SwingUtilities.updateComponentTreeUI(pop_project);
			SwingUtilities.updateComponentTreeUI(pop_transfer);
			SwingUtilities.updateComponentTreeUI(pop_result);

			now_lf = skin_name;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "テーマの変更に失敗しました。"
					+ "\n一部のテーマはこのOSに対応していない場合があります。");
			return false;
		}
	}

	// ポップアップメニューの設定
	protected void createPopupMenu() {
		// プロジェクトタブのポップアップメニュー
		pop_project = new JPopupMenu();
		// These labels are defaults; LoadLanguage replaces them with translated text.
		pop_proj_web = new JMenuItem("Web Site");
		pop_proj_update = new JMenuItem("Update");
		pop_proj_detach = new JMenuItem("Detach");
		pop_proj_reset = new JMenuItem("Reset project");
		pop_project.add(pop_proj_web);
		pop_project.add(pop_proj_update);
		pop_project.add(pop_proj_detach);
		pop_project.add(pop_proj_reset);

		// 結果タブのポップアップメニュー
		pop_result = new JPopupMenu();
		pop_res_show = new JMenuItem("Show Graphics");

		// 転送タブのポップアップメニュー
		pop_transfer = new JPopupMenu();
		pop_trans_retry = new JMenuItem("Retry now");

		// メッセージタブのポップアップメニュー
		pop_message = new JPopupMenu();
		pop_mess_copy = new JMenuItem("Copy to Clipbord");

		pop_result.add(pop_res_show);
		pop_transfer.add(pop_trans_retry);
		pop_message.add(pop_mess_copy);

		// The four tables must already exist, so createTabTable has to run first; right-clicks on
		// any table go to mousePressed.
		table_proj.addMouseListener(this);
		table_mess.addMouseListener(this);
		table_resul.addMouseListener(this);
		table_trans.addMouseListener(this);

		pop_menus = new ArrayList();
		pop_menus.add(pop_project);
		pop_menus.add(pop_result);
		pop_menus.add(pop_transfer);
		pop_menus.add(pop_message);

		// ActionListenerを追加
		pop_proj_web.addActionListener(this);
		pop_proj_reset.addActionListener(this);
		pop_proj_detach.addActionListener(this);
		pop_proj_update.addActionListener(this);
		pop_res_show.addActionListener(this);
		pop_trans_retry.addActionListener(this);
		pop_mess_copy.addActionListener(this);

		pop_current = pop_project;
	}

	// ウィンドウの作成
	private void createTabTable() {

		// Tab order is fixed: 0 projects, 1 results, 2 transfers, 3 messages, 4 graphics.
		// mousePressed, stateChanged, UpdateGUI, LoadLanguage and the graphics commands all depend
		// on these indexes.
		t_pane = new JTabbedPane(SwingConstants.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		t_project = new JPanel();
		t_result = new JPanel();
		t_transfer = new JPanel();
		t_message = new JPanel();
		t_graphic = new JPanel();
		t_graphic = new JPanel();
		// A CardLayout shows the first card added, so the default image panel is visible until
		// showAppGraphics is called.
		t_graphic.setLayout(new CardLayout());
		t_graphic.add(DEFAULT_GRAPHIC_PANEL_NAME, defaultGraphicPanel);
		t_graphic.add(APP_GRAPHIC_PANEL_NAME, appGraphicPanel);

		((CardLayout) t_graphic.getLayout()).first(t_graphic);

		t_pane.addTab("project", getImageIcon(Macro.IMG_PROJECT_TAB_ICON), t_project);
		t_pane.addTab("result", getImageIcon(Macro.IMG_RESULT_TAB_ICON), t_result);
		t_pane.addTab("transfer", getImageIcon(Macro.IMG_TRANSFER_TAB_ICON), t_transfer);
		t_pane.addTab("message", getImageIcon(Macro.IMG_MESSAGE_TAB_ICON), t_message);
		t_pane.addTab("Graphics", getImageIcon(Macro.IMG_HDD_TAB_ICON), t_graphic);

		// Added without a constraint, the tab pane takes the center of the content pane's
		// BorderLayout; createAdvertisement fills the south.
		getContentPane().add(t_pane);

		// テーブルをセットアップ

		dtm_proj = new CellComputingTableModel(table_proj_header, 0);
		// Each model starts with zero rows; UpdateGUI adds and trims rows, and MessageUser adds
		// message rows.
		dtm_resul = new CellComputingTableModel(table_resul_header, 0);
		dtm_trans = new CellComputingTableModel(table_trans_header, 0);
		dtm_mess = new CellComputingTableModel(table_mess_header, 0);

		// テーブルを作成
		table_proj = new JTable(dtm_proj);
		table_resul = new JTable(dtm_resul);
		table_trans = new JTable(dtm_trans);
		table_mess = new JTable(dtm_mess);

		table_proj.setRowSelectionAllowed(true);
		table_resul.setRowSelectionAllowed(true);
		table_trans.setRowSelectionAllowed(true);
		table_mess.setRowSelectionAllowed(true);

		table_proj.setShowGrid(false);

		// コンポーネントリサイズ時の自動調整モード切り替え
		table_proj.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

		scr_proj = new JScrollPane(table_proj);
		scr_res = new JScrollPane(table_resul);
		scr_trans = new JScrollPane(table_trans);
		scr_mess = new JScrollPane(table_mess);

		// A 1x1 grid makes the scroll pane fill its whole tab.
		t_project.setLayout(new GridLayout(1, 1));
		t_result.setLayout(new GridLayout(1, 1));
		t_transfer.setLayout(new GridLayout(1, 1));
		t_message.setLayout(new GridLayout(1, 1));

		t_project.add(scr_proj);
		t_result.add(scr_res);
		t_transfer.add(scr_trans);
		t_message.add(scr_mess);

		// Added last, because adding the first tab already fires a change event, and stateChanged
		// needs pop_menus and the client state, which do not exist yet.
		t_pane.addChangeListener(this);
	}


	
	/**
	 * Builds the File, Settings and Help menus, a Look and Feel menu with one item per installed
	 * look and feel, and a Theme menu only when THEME_FOLDER can be listed; every item reports to
	 * actionPerformed. Most item texts are empty here and are filled by LoadLanguage.
	 */
	protected void createMenuBar() {
		// メインメニューの設定
		m_bar = new JMenuBar();
		m_file = new JMenu();
		m_setting = new JMenu();
		m_help = new JMenu();
		m_lookAndFeel = new JMenu();
		m_skinlf = new JMenu();

		mi_about = new JMenuItem();
		mi_attach_to_project = new JMenuItem();
		mi_quit = new JMenuItem();
		mi_hide = new JMenuItem();
		mi_run = new JRadioButtonMenuItem();
		mi_run_always = new JRadioButtonMenuItem();
		mi_suspend = new JRadioButtonMenuItem();
		// The group lets only one of the three run modes be selected at a time.
		ButtonGroup group = new ButtonGroup();
		group.add(mi_run);
		group.add(mi_run_always);
		group.add(mi_suspend);
		mi_runbenchmarks = new JMenuItem();
		mi_set_proxy = new JMenuItem();
		mi_AutoGraphics = new JCheckBoxMenuItem();

		m_file.add(mi_run_always);
		m_file.add(mi_run);
		m_file.add(mi_suspend);
		m_file.addSeparator();
		m_file.add(mi_runbenchmarks);
		m_file.addSeparator();
		m_file.add(mi_hide);
		m_file.add(mi_quit);
		m_setting.add(mi_attach_to_project);
		m_setting.addSeparator();
		m_setting.add(mi_set_proxy);
		m_setting.addSeparator();
		m_setting.add(mi_AutoGraphics);
		m_help.add(mi_about);
		m_bar.add(m_file);
		m_bar.add(m_setting);
		m_bar.add(m_help);

		mi_run.addActionListener(this);
		mi_run_always.addActionListener(this);
		mi_suspend.addActionListener(this);
		mi_quit.addActionListener(this);
		mi_hide.addActionListener(this);
		mi_runbenchmarks.addActionListener(this);
		mi_attach_to_project.addActionListener(this);
		mi_set_proxy.addActionListener(this);
		mi_AutoGraphics.addActionListener(this);
		mi_about.addActionListener(this);
		lookAndFeels = UIManager.getInstalledLookAndFeels();
		mi_lookAndFeels = new JMenuItem[lookAndFeels.length];
		for (int i = 0; i < lookAndFeels.length; i++) {
			JMenuItem lookAndFeel = new JMenuItem(lookAndFeels[i].getName());
			mi_lookAndFeels[i] = lookAndFeel;
			mi_lookAndFeels[i].addActionListener(this);
			m_lookAndFeel.add(lookAndFeel);
		}
		try {
			File theme_dir = new File(THEME_FOLDER);
			// File.list returns null when the folder is missing or unreadable; files.length then
			// throws the NullPointerException caught below, after mi_skinlfs has already become an
			// empty list, which actionPerformed and SaveUserSettings need.
			String[] files = theme_dir.list();
			mi_skinlfs = new ArrayList();
			for (int i = 0; i < files.length; i++) {
				if (files[i].endsWith(".zip")) {
					// only the ".zip" suffix is removed
					JMenuItem mi_skin = new JMenuItem(files[i].substring(0,
							files[i].length() - ".zip".length()));
					m_skinlf.add(mi_skin);
					mi_skin.addActionListener(this);
					mi_skinlfs.add(mi_skin);
				}
			}
			// Reached only when the listing worked, so the Theme menu appears only then, even if
			// it holds no items.
			m_bar.add(m_skinlf);
		} catch (NullPointerException nullpointer) {
			// テーマフォルダが存在しない場合はテーマメニューを追加しない
		}

		m_bar.add(m_lookAndFeel);
		setJMenuBar(m_bar);
	}

	/**
	 * Column 4 of results holds progress, column 4 of projects holds the resource share
	 * percentage, and column 2 of transfers holds progress; UpdateGUI writes each as a percentage
	 * string.
	 */
	private void setProgressBarCellRenderer() {
		// 進捗を表す列に ProgressBarCellRenderer を設定する
		ProgressBarCellRenderer renderer = new ProgressBarCellRenderer();
		table_resul.getColumnModel().getColumn(4).setCellRenderer(renderer);
		table_proj.getColumnModel().getColumn(4).setCellRenderer(renderer);
		table_trans.getColumnModel().getColumn(2).setCellRenderer(renderer);
	}

	/**
	 * Fetches every visible string through language.get_translation by section and key, reusing
	 * one _String holder whose value is read right after each call. setColumnIdentifiers also sets
	 * each model's column count to the array length. Tab titles are set by index 0 to 4, matching
	 * the order in createTabTable.
	 */
	private void LoadLanguage() {
		_String _temp_str = new _String();
		String section;

		// Load language for header Project

		section = "HEADER-Projects";
		language.get_translation(section, "Title", _temp_str, 0);
		t_pane.setTitleAt(0, _temp_str.value);
		String[] table_strs = new String[5];
		DefaultTableModel model = (DefaultTableModel) table_proj.getModel();

		language.get_translation(section, "Project", _temp_str, 0);
		table_strs[0] = _temp_str.value;
		language.get_translation(section, "Account", _temp_str, 0);
		table_strs[1] = _temp_str.value;
		language.get_translation(section, "Total Credit", _temp_str, 0);
		table_strs[2] = _temp_str.value;
		language.get_translation(section, "Avg. Credit", _temp_str, 0);
		table_strs[3] = _temp_str.value;
		language.get_translation(section, "Resource Share", _temp_str, 0);
		table_strs[4] = _temp_str.value;
		model.setColumnIdentifiers(table_strs);

		// Load language for header Work
		section = "HEADER-Work";
		language.get_translation(section, "Title", _temp_str, 0);
		t_pane.setTitleAt(1, _temp_str.value);
		// The results model was built with five columns; these eight names add To Completion,
		// Report Deadline and Status, which UpdateGUI writes to at indexes 5 to 7.
		table_strs = new String[8];
		model = (DefaultTableModel) table_resul.getModel();

		language.get_translation(section, "Project", _temp_str, 0);
		table_strs[0] = _temp_str.value;
		language.get_translation(section, "Application", _temp_str, 0);
		table_strs[1] = _temp_str.value;
		language.get_translation(section, "Name", _temp_str, 0);
		table_strs[2] = _temp_str.value;
		language.get_translation(section, "CPU time", _temp_str, 0);
		table_strs[3] = _temp_str.value;
		language.get_translation(section, "Progress", _temp_str, 0);
		table_strs[4] = _temp_str.value;
		language.get_translation(section, "To Completion", _temp_str, 0);
		table_strs[5] = _temp_str.value;
		language.get_translation(section, "Report Deadline", _temp_str, 0);
		table_strs[6] = _temp_str.value;
		language.get_translation(section, "Status", _temp_str, 0);
		table_strs[7] = _temp_str.value;
		model.setColumnIdentifiers(table_strs);

		// Load language for header Transfer
		section = "HEADER-Transfers";
		language.get_translation(section, "Title", _temp_str, 0);
		t_pane.setTitleAt(2, _temp_str.value);
		table_strs = new String[8];
		model = (DefaultTableModel) table_trans.getModel();

		language.get_translation(section, "Project", _temp_str, 0);
		table_strs[0] = _temp_str.value;
		language.get_translation(section, "File", _temp_str, 0);
		table_strs[1] = _temp_str.value;
		language.get_translation(section, "Progress", _temp_str, 0);
		table_strs[2] = _temp_str.value;
		language.get_translation(section, "Size", _temp_str, 0);
		table_strs[3] = _temp_str.value;
		language.get_translation(section, "Time", _temp_str, 0);
		table_strs[4] = _temp_str.value;
		language.get_translation(section, "Speed", _temp_str, 0);
		table_strs[5] = _temp_str.value;
		language.get_translation(section, "Status", _temp_str, 0);
		table_strs[6] = _temp_str.value;
		language.get_translation(section, "Type", _temp_str, 0);
		table_strs[7] = _temp_str.value;
		model.setColumnIdentifiers(table_strs);

		// Load language for header message
		section = "HEADER-Messages";
		language.get_translation(section, "Title", _temp_str, 0);
		t_pane.setTitleAt(3, _temp_str.value);
		table_strs = new String[3];
		model = (DefaultTableModel) table_mess.getModel();

		language.get_translation(section, "Project", _temp_str, 0);
		table_strs[0] = _temp_str.value;
		language.get_translation(section, "Time", _temp_str, 0);
		table_strs[1] = _temp_str.value;
		language.get_translation(section, "Message", _temp_str, 0);
		table_strs[2] = _temp_str.value;
		model.setColumnIdentifiers(table_strs);

		// Application Graphic

		section = "HEADER-Graphics";
		language.get_translation(section, "Title", _temp_str, 0);
		t_pane.setTitleAt(4, _temp_str.value);

		// Menu File
		section = "MENU-File";
		language.get_translation(section, "Title", _temp_str, 0);
		m_file.setText(_temp_str.value);
		m_file.setMnemonic('f');
		language.get_translation(section, "Run always", _temp_str, 0);
		mi_run_always.setText(_temp_str.value);
		language.get_translation(section, "Run based on preferences",
				_temp_str, 0);
		mi_run.setText(_temp_str.value);
		language.get_translation(section, "Run Benchmarks", _temp_str, 0);
		mi_runbenchmarks.setText(_temp_str.value);
		language.get_translation(section, "Suspend", _temp_str, 0);
		mi_suspend.setText(_temp_str.value);
		language.get_translation(section, "Hide", _temp_str, 0);
		mi_hide.setText(_temp_str.value);
		language.get_translation(section, "Exit", _temp_str, 0);
		mi_quit.setText(_temp_str.value);
		mi_quit.setMnemonic('x');

		// Menu Setting
		section = "MENU-Settings";
		language.get_translation(section, "Title", _temp_str, 0);
		m_setting.setText(_temp_str.value);
		language.get_translation(section, "Attach to Project...", _temp_str, 0);
		mi_attach_to_project.setText(_temp_str.value);
		language.get_translation(section, "Proxy Server...", _temp_str, 0);
		mi_set_proxy.setText(_temp_str.value);
		language.get_translation(section, "Show Graphics", _temp_str, 0);
		mi_AutoGraphics.setText(_temp_str.value);
		m_setting.setMnemonic('s');

		// Menu Help

		section = "MENU-Help";
		language.get_translation(section, "Title", _temp_str, 0);
		m_help.setText(_temp_str.value);
		m_help.setMnemonic('h');
		language.get_translation(section, "About...", _temp_str, 0);
		mi_about.setText(_temp_str.value);

		section = "MENU-Theme";
		language.get_translation(section, "Title", _temp_str, 0);
		m_skinlf.setText(_temp_str.value);
		m_skinlf.setMnemonic('t');

		section = "MENU-L&F";
		language.get_translation(section, "Title", _temp_str, 0);
		m_lookAndFeel.setText(_temp_str.value);
		m_lookAndFeel.setMnemonic('l');

		section = "MENU-Project";
		language.get_translation(section, "Web site", _temp_str, 0);
		pop_proj_web.setText(_temp_str.value);
		language.get_translation(section, "Detach...", _temp_str, 0);
		pop_proj_detach.setText(_temp_str.value);
		language.get_translation(section, "Reset project...", _temp_str, 0);
		pop_proj_reset.setText(_temp_str.value);
		language.get_translation(section, "Update", _temp_str, 0);
		pop_proj_update.setText(_temp_str.value);

		section = "MENU-Work";
		language.get_translation(section, "Show Graphics", _temp_str, 0);
		pop_res_show.setText(_temp_str.value);
		pop_res_show.setMnemonic('g');

		section = "MENU-Transfers";
		language.get_translation(section, "Retry now", _temp_str, 0);
		pop_trans_retry.setText(_temp_str.value);

		section = "MENU-Messages";
		language.get_translation(section, "Copy to clipboard", _temp_str, 0);
		pop_mess_copy.setText(_temp_str.value);

		// The translated text has to keep "%1", which OnCommandProjectDetach replaces with the
		// project name.
		section = "DIALOG-DETACH";
		language.get_translation(section,
				"Are you sure you want to detach from the project %1?",
				_temp_str, 0);
		m_DialogDetachQuery = _temp_str.value;

		section = "DIALOG-RESET";
		language.get_translation(section,
				"Are you sure you want to reset the project %1?", _temp_str, 0);
		m_DialogResetQuery = _temp_str.value;

		// MISC
		section = "HEADER-MISC";
		// Indexes are fixed: getResultStatus and getTransferStatus pick entries by number, e.g. 10
		// for the retry prefix and 13 for the suspended wrapper.
		language.get_translation(section, "New", _temp_str, 0);
		status_message[0] = _temp_str.value;
		language.get_translation(section, "Running", _temp_str, 0);
		status_message[1] = _temp_str.value;
		language.get_translation(section, "Ready to run", _temp_str, 0);
		status_message[2] = _temp_str.value;
		language.get_translation(section, "Computation error", _temp_str, 0);
		status_message[3] = _temp_str.value;
		language.get_translation(section, "Ready to report", _temp_str, 0);
		status_message[4] = _temp_str.value;
		language.get_translation(section, "Acknowledged", _temp_str, 0);
		status_message[5] = _temp_str.value;
		language.get_translation(section, "Error: invalid state", _temp_str, 0);
		status_message[6] = _temp_str.value;
		language.get_translation(section, "Completed", _temp_str, 0);
		status_message[7] = _temp_str.value;
		language.get_translation(section, "Uploading", _temp_str, 0);
		status_message[8] = _temp_str.value;
		language.get_translation(section, "Downloading", _temp_str, 0);
		status_message[9] = _temp_str.value;
		language.get_translation(section, "Retry in", _temp_str, 0);
		status_message[10] = _temp_str.value;
		// Index 11 is "Download failed" and index 12 "Upload failed", as in the initial array.
		language.get_translation(section, "Download failed", _temp_str, 0);
		status_message[11] = _temp_str.value;
		language.get_translation(section, "Upload failed", _temp_str, 0);
		status_message[12] = _temp_str.value;
		language.get_translation(section, "Suspended", _temp_str, 0);
		status_message[13] = _temp_str.value;

		section = "EXTENDS";
		language.get_translation(section,
						"  An unlimited operation ability is asleep your PC.  -- cell computing(R)",
						_temp_str, 0);
		advert.setText(_temp_str.value);
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Shows the current tab's popup only while a row is selected. On the results tab "Show
	 * Graphics" is enabled only when the row's result has an active task in the running state. The
	 * selected row is used as an index into getResults(), relying on UpdateGUI building row i from
	 * element i.
	 */
	public void mousePressed(MouseEvent me) {
		Component com = ((Component) me.getSource());
		if (SwingUtilities.isRightMouseButton(me) || me.isPopupTrigger()) {
			boolean pop_flag = false;
			// The graphics tab (index 4) matches no case, so it never shows a popup.
			switch (t_pane.getSelectedIndex()) {
			case 0:
				if (table_proj.getSelectedRow() != -1)
					pop_flag = true;
				break;
			case 1:
				pop_res_show.setEnabled(false);
				int row = table_resul.getSelectedRow();
				Result result = null;
				if (row != -1)
					result = (Result) PublicVariables.gstate.getResults()
							.elementAt(row);

				if (result != null) {
					pop_flag = true;
					Active_Task active_task = PublicVariables.gstate
							.lookup_active_task_by_result(result);

					// グラフィックはアプリケーションの実行中(状態1)のみ表示できる
					if (active_task != null
							&& active_task.getState() == Macro.PROCESS_RUNNING) {
						pop_res_show.setEnabled(true);
					}
				}
				break;
			case 2:
				if (table_trans.getSelectedRow() != -1)
					pop_flag = true;
				break;
			case 3:
				if (table_mess.getSelectedRow() != -1)
					pop_flag = true;
				break;
			}
			if (pop_flag)
				pop_current.show(com, me.getX(), me.getY());
		}
	}

	public void mouseReleased(MouseEvent me) {
	}

	/**
	 * 現在のタブがグラフィックタブが否かを返す
	 * 
	 * @return true if the current tab is graphic tab. Otherwise, false.
	 */
	public boolean isGraphicTabOpened() {
		// Index 4 is the graphics tab as added in createTabTable.
		if (t_pane.getSelectedIndex() == 4) {
			return true;
		}
		return false;
	}

	// タブの切り換え
	public void stateChanged(ChangeEvent ce) {
		// Choosing the last tab (graphics) with auto graphics on shows the application card and
		// starts painting the first active task, or the default card if there is none. Any other
		// tab stops painting if it is on, switches the popup and refreshes that tab at once, since
		// UpdateGUI only ever fills the selected tab.
		if (ce.getSource() instanceof JTabbedPane) {
			//選択されているペインを取得する。
			int index = ((JTabbedPane) ce.getSource()).getSelectedIndex();
			Active_Task active_task = getActiveTask();
			//グラフィックならばば、グラフィックを描画する
			if (index == (t_pane.getTabCount() - 1)) {
				if (autoGraphicDraw) {
					if (active_task != null) {
						showAppGraphics();
						active_task.onPaint();
					} else {
						showDefaultGraphics();
					}
				}
			} else {
				if (active_task != null) {
					if (active_task.isShowGraphic()) {
						active_task.offPaint();
					}
				}
				// Only indexes 0 to 3 reach this line, and pop_menus holds exactly those four
				// popups.
				pop_current = (JPopupMenu) pop_menus.get(index);
				UpdateGUI(PublicVariables.gstate);
			}
		}
	}

	/**
	 * Reads Macro.INI_FILE_NAME as Java properties; a missing or unreadable file leaves prop
	 * empty, so every lookup below returns null.
	 */
	private void LoadUserSettings() {
		JTable[] tables = { table_proj, table_resul, table_trans, table_mess };
		String path = Macro.INI_FILE_NAME;

		Properties prop = new Properties();
		try {
			FileInputStream in = new FileInputStream(path);
			prop.load(in);
			in.close();
		} catch (Exception e) {
			// No Problem if not existing boinc.ini (usually first time to run
			// boinc)
		}

		int left, top, width, height, selection;
		try {
			// Integer.parseInt(null) throws NumberFormatException, so one missing or bad value
			// among these five sends all five to the defaults: 570x425 at (100,100) on the first
			// tab.
			left = Integer.parseInt(prop.getProperty("xposition"));
			top = Integer.parseInt(prop.getProperty("yposition"));
			width = Integer.parseInt(prop.getProperty("width"));
			height = Integer.parseInt(prop.getProperty("height"));
			selection = Integer.parseInt(prop.getProperty("selection"));
		} catch (NumberFormatException nfe) {
			// if the property does not contain the value, set the default
			// values
			left = 100;
			top = 100;
			width = 570;
			height = 425;
			selection = 0;
		}

		setSize(width, height);
		setLocation(left, top);
		t_pane.setSelectedIndex(selection);

		for (int i = 0; i < tables.length; i++) {
			for (int j = 0; j < tables[i].getColumnCount(); j++) {
				String colName = tables[i].getModel().getColumnName(j);
				try {
					// Keys look like "projects-0" or "messages-2"; a missing or bad key throws, is
					// printed, and leaves that column's width as it is.
					int colSize = Integer
							.parseInt(prop.getProperty(tab_name[i] + "-" + j));
					// Columns are found by their header text, taken from the model, which
					// LoadLanguage has already translated.
					tables[i].getColumn(colName).setPreferredWidth(colSize);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		String lookandfeel = prop.getProperty("lookandfeel");
		// The look and feel is applied first, then the skin; a missing key for either is a no-op,
		// so only the saved one takes effect.
		changeLookAndFeel(lookandfeel);
		lookandfeel = prop.getProperty("skinlf");
		changeSkinLF(lookandfeel);

		String ag = prop.getProperty("autographics");
		// Boolean.valueOf(null) is false, so auto graphics is off when the setting is missing.
		mi_AutoGraphics.setSelected(Boolean.valueOf(ag).booleanValue());
		autoGraphicDraw = Boolean.valueOf(ag).booleanValue();

	}

	// グローバル設定ファイルが存在しない場合にtrueを返す
	protected boolean should_request_global_prefs() {
		boolean missing = false;
		File f = new File(Macro.GLOBAL_PREFS_FILE_NAME);
		if (!f.exists()) {
			missing = true;
		}
		return missing;
	}

	/*******************************************************************
	 * Timer *
	 ******************************************************************/
	class JTimer extends TimerTask {
		public void run() {
			// Holds the client state lock while it loops do_something() until it reports no more
			// work, then has the event thread refresh the GUI under the same lock.
			synchronized (PublicVariables.gstate) {
				while (PublicVariables.gstate.do_something()) {
				}

				// Called only while the run request is not NEVER and activities are not suspended.
				if (PublicVariables.gstate.getUser_run_request() != Macro.USER_RUN_REQUEST_NEVER
						&& !PublicVariables.gstate.isActivities_suspended()) {
					PublicVariables.gstate.trunc_stderr_stdout();
				}

				// The refresh is skipped only when both the current and the previous suspended
				// flags are set, so the pass where suspension begins still redraws and shows the
				// "Suspended(...)" statuses.
				if (!(PublicVariables.gstate.isActivities_suspended() && PublicVariables.gstate
						.isPrevious_activities_suspended())) {
					RequestUpdateGUI();
				}
			}
		}
	}

	/**
	 * volatile so the timer thread sees the reset done on the event thread.
	 */
	private volatile boolean gui_update_pending = false;

	// has the event thread refresh the GUI under the client state lock; a request made while one
	// is pending is folded into it
	public void RequestUpdateGUI() {
		if (gui_update_pending) return;
		gui_update_pending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Cleared before the update runs, so a request arriving during the update queues
				// another pass instead of being dropped.
				gui_update_pending = false;
				// The lock keeps the timer from changing the state mid-refresh; the timer thread
				// only posts this runnable and never waits for it, so holding the lock while
				// posting cannot block against the event thread.
				synchronized (PublicVariables.gstate) {
					UpdateGUI(PublicVariables.gstate);
				}
			}
		});
	}

	public void MessageUser(final String szProject, final String szMessage, final int nPriority) {
		// the table is changed on the event thread
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					MessageUser(szProject, szMessage, nPriority);
				}
			});
			return;
		}
		// A row holds project, current time string and message text.
		Vector data = new Vector(table_mess.getColumnCount());
		data.add(szProject);
		data.add(PublicFunctions.GetStrTime(null));
		data.add(szMessage);
		// Removes at most one row per call: if MAX_MES_LINES were 100, a table of 101 rows drops
		// its oldest and gains the new one, so it settles at MAX_MES_LINES + 1 rows.
		if (Macro.MAX_MES_LINES < dtm_mess.getRowCount()) {
			// MAX_MESSAGES
			dtm_mess.removeRow(0);
		}
		dtm_mess.addRow(data);
	}

	public void DetachProject(Project proj) {
		// Rows are removed before the client state detaches the project, so they vanish at once
		// instead of at each tab's next refresh.
		ClearProjectItems(proj.get_project_name());
		PublicVariables.gstate.detach_project(proj);
	}

	/**
	 * Removes every row whose column 0, the project name, equals the given string from the
	 * project, result and transfer tables; a null string only writes an error line to stderr.
	 */
	public void ClearProjectItems(String proj_url) {
		int i;

		if (proj_url == null) {
			PublicFunctions.fprintf(stderr,
					"CMainWindow::ClearProjectItems failed: proj_url is null\n");
			return;
		}

		// ClearProject in projects
		for (i = 0; i < dtm_proj.getRowCount();) {
			String ItemURL = (String) dtm_proj.getValueAt(i, 0);
			if (ItemURL.equals(proj_url)) {
				dtm_proj.removeRow(i);
			} else
				i++;
		}

		// ClearProject in results
		for (i = 0; i < dtm_resul.getRowCount();) {
			String ItemURL = (String) dtm_resul.getValueAt(i, 0);
			if (ItemURL.equals(proj_url)) {
				dtm_resul.removeRow(i);
			} else
				i++;
		}

		// ClearProject in Transfers
		for (i = 0; i < dtm_trans.getRowCount();) {
			String ItemURL = (String) dtm_trans.getValueAt(i, 0);
			if (ItemURL.equals(proj_url)) {
				dtm_trans.removeRow(i);
			} else
				i++;
		}
	}

	/**
	 * Refreshes only the selected tab's model. Row i always stands for element i of the matching
	 * collection: missing rows are appended, existing rows are rewritten cell by cell where the
	 * new text differs, and setRowCount then drops rows past the collection size. All cell values
	 * are strings.
	 */
	public void UpdateGUI(Client_State pcs) 
	{
		//プロジェクト名
		String proj_name = "";
		//時間を扱うためのフォーマット（mSecは見てません）
		DecimalFormat df2 = new DecimalFormat("#00");
		DecimalFormat df = new DecimalFormat("00.00");
		NumberFormat nf = NumberFormat.getIntegerInstance();

		boolean update=false;
		_String _temp_str = new _String();
		
		//選択されているタブの表示を更新
		switch (t_pane.getSelectedIndex()) {
		//プロジェクトタブ
		case 0:
			//プロジェクトのベクタを取得して、リストに表示
			Vector v_proj = PublicVariables.gstate.getProjects();

			// The share column shows each project's share as a percent of this total: shares 100
			// and 300 give "25.0" and "75.0".
			double total_resource = 0;
			Enumeration e = PublicVariables.gstate.getProjects().elements();	
			while(e.hasMoreElements()){
				Project project = (Project)e.nextElement();
				total_resource += project.getResource_share();
			}

			for (int i = 0; i < v_proj.size(); i++) {
				//プロジェクトの情報を取得
				Project project = (Project) v_proj.elementAt(i);

				//プロジェクトテーブルの行数よりプロジェクトの数が大きい場合、プロジェクトを追加
				if (dtm_proj.getRowCount() <= i) {
					proj_name = project.get_project_name();
					String account = project.getUser_name();
					double tcredit = project.getUser_total_credit();
					double avgcredit = project.getUser_expavg_credit();
					Vector data=new Vector(dtm_resul.getColumnCount());
					data.add(0,proj_name);
					data.add(1,account);
					data.add(2,String.valueOf(project.getUser_total_credit()));
					data.add(3,String.valueOf(project.getUser_expavg_credit()));
					data.add(4,String.valueOf((100* project.getResource_share() / total_resource) ));
					dtm_proj.addRow(data);
				//そうでない場合、以前の状態と比較して変化がないかアップデート
				} else {
					if (!project.get_project_name().equals(dtm_proj.getValueAt(i, 0))){
						dtm_proj.setValueAt(project.get_project_name(), i, 0);
					}
					if (!project.getUser_name().equals(dtm_proj.getValueAt(i, 1))){
						dtm_proj.setValueAt(project.getUser_name(), i,1);
					}
					boolean rewrite = false;
					//トータルクレジット
					double credit_all = 0;
					// The cell holds a string, so it is parsed back to compare with the credit; a
					// cell that does not parse forces a rewrite.
					try {
						credit_all = Double.parseDouble((String) dtm_proj.getValueAt(i, 2));
					} catch (NumberFormatException nfe2) {
						credit_all=0.0;
						rewrite = true;
					}
					if (project.getUser_total_credit() != credit_all || rewrite) {
						dtm_proj.setValueAt(String.valueOf(project.getUser_total_credit()),i, 2);
					}
					//EXPAVGクレジット
					double credit_avg = 0;
					try {
						// rewrite is set true before the parse, so the average credit cell is
						// rewritten on every refresh.
						rewrite = true;
						credit_avg = Double.parseDouble((String) dtm_proj.getValueAt(i, 3));
					} catch (NumberFormatException nfe2) {
						credit_avg=0.0;
					}
					if (project.getUser_expavg_credit() != credit_avg || rewrite) {
						dtm_proj.setValueAt(String.valueOf(project.getUser_expavg_credit()),i, 3);
					}
					//リソースシェア
					dtm_proj.setValueAt(String.valueOf((100* project.getResource_share() / total_resource) ),i, 4);
				}
			}
			// The loop already added rows up to the vector size, so this only removes trailing
			// rows when there are fewer projects; rows after a removed project are corrected by
			// the cell comparisons above.
			dtm_proj.setRowCount(v_proj.size());

			break;

			//仕事タブ
		case 1:
			//タスクのベクタを取得して、リストに表示
			Vector v_result = PublicVariables.gstate.getResults();

			//リストのレコードを回しながらリフレッシュ
			for (int i = 0; i < v_result.size(); i++) {
				//リザルトの情報を取得
				Result result = (Result) v_result.elementAt(i);
				//アプリの名前
				result.get_app_version_string(_temp_str);
				String app_name = _temp_str.value;
				//Active_Taskデータ
				Active_Task active_task = PublicVariables.gstate.lookup_active_task_by_result(result);				

				//テーブルの行数よりリザルトの数が大きい場合、行を追加
				if (dtm_resul.getRowCount() <= i) {
					//新しい行を追加
					proj_name = result.getProject().get_project_name();
					Vector data=new Vector(dtm_resul.getColumnCount());
					data.add(0,proj_name);
					data.add(1,app_name);
					data.add(2,result.getName());
					data.add(3,getActive_Task_cputime(active_task,result));
					// New rows start at "0"; actual progress is written only by the update branch,
					// from the next refresh on.
					data.add(4,"0");			
					data.add(5,getActive_Task_Comp_Time(active_task,result) );
					String cpu_time;
					// The deadline is in seconds; it is cast to long and multiplied by 1000 to get
					// the milliseconds Date expects, and 0 shows "---".
					if (result.getReport_deadline() != 0)
						cpu_time = PublicFunctions.GetStrTime(new Date((long) result.getReport_deadline()*1000));
					else
						cpu_time = "---";
					data.add(6,cpu_time);
					data.add(7,getResultStatus(active_task,result));
					dtm_resul.addRow(data);
				//そうでない場合、以前の状態と比較して変化がないかアップデート
				} else {
					//プロジェクト名が変わっている場合
					if (!result.getProject().get_project_name().equals(dtm_resul.getValueAt(i, 0))){
						dtm_resul.setValueAt(result.getProject().get_project_name(),i,0);		
					}				
					//アプリ名が新しくなっている場合
					if (!app_name.equals(dtm_resul.getValueAt(i, 1))){
						dtm_resul.setValueAt(app_name,i, 1);		
					}
					//タスク名が変わっている場合
					if (!result.getName().equals(dtm_resul.getValueAt(i, 2))){
						dtm_resul.setValueAt(result.getName(),i, 2);		
					}	
					//CPUタイムが変わっている場合
					String cpu_time = getActive_Task_cputime(active_task,result);
					if (!cpu_time.equals(dtm_resul.getValueAt(i, 3))){
						dtm_resul.setValueAt(cpu_time, i, 3);		
					}	
					//現在の進捗状況
					if(active_task == null){
						// Without an active task progress is "0" before RESULT_COMPUTE_DONE and
						// "100" from that state on.
						if (result.getState() < Macro.RESULT_COMPUTE_DONE)
							dtm_resul.setValueAt("0", i, 4);
						else
							dtm_resul.setValueAt("100", i, 4);
					}else{
						// Written on every refresh: a fraction of 0.4567 becomes "45.67" and 0.05
						// becomes "05.00".
						dtm_resul.setValueAt(df.format(active_task.getFraction_done() * 100)+"",i, 4);
					}
					//to completionの変更
					cpu_time = getActive_Task_Comp_Time(active_task,result);
					if (!cpu_time.equals(dtm_resul.getValueAt(i, 5))){
						dtm_resul.setValueAt(cpu_time, i, 5);		
					}	
					//Report Dadlineの変更
					if (result.getReport_deadline() != 0)
						cpu_time = PublicFunctions.GetStrTime(new Date((long) result.getReport_deadline()*1000));
					else
						cpu_time = "---";
					if (!cpu_time.equals(dtm_resul.getValueAt(i, 6))){
						dtm_resul.setValueAt(cpu_time, i, 6);		
					}
					//ステータスの変更
					String status = getResultStatus(active_task,result);
					if (!status.equals(dtm_resul.getValueAt(i, 7))){
						dtm_resul.setValueAt(status, i, 7);		
					}	
				}
			}
			dtm_resul.setRowCount(v_result.size());
			break;

		case 2:
			//転送中のファイルのベクタを取得して、リストに表示
			Vector v_pfx = PublicVariables.gstate.getPers_file_xfers().getPers_file_xfers();
			_double _temp_double= new _double();

			//リストのレコードを回しながらリフレッシュ
			for (int i = 0; i < v_pfx.size(); i++) 
			{
				//転送の情報を取得
				Pers_File_Xfer pfx = (Pers_File_Xfer) v_pfx.elementAt(i);			
				//テーブルの行数より転送の数が大きい場合、行を追加
				if (dtm_trans.getRowCount() <= i) 
				{
					//新しい行を追加
					Vector data=new Vector(dtm_trans.getColumnCount());
					//Project
					data.add(0,pfx.getFip().getProject().get_project_name());
					//File
					data.add(1,pfx.getFip().getName());
					//Progress
					double xSent=0;

					//ダウンロード中のファイルはまだFileXferPersistentがない
					//その代わりにディスクのファイルサイズを参照する
					if (pfx.getFxp()!=null)
					{
						// With a transfer in progress, the bytes it reports are used.
						xSent=pfx.getFxp().getBytes_xferred();
					}else{
						PublicFunctions.get_pathname(pfx.getFip(), _temp_str);
						String pathname=_temp_str.value;
						// A non-zero return from file_size is taken as failure and counts as 0
						// bytes.
						if (PublicFunctions.file_size(pathname, _temp_double)!=0){
							_temp_double.value=0.0;
						}
						xSent=_temp_double.value;;
						// Uploads without a transfer object always count as 0 bytes sent.
						if(pfx.isIs_upload()){
							xSent=0.0;
						}
					}
					// Percent of the file's total size: 512 of 2048 bytes gives "25.0".
					String value = 100*xSent/pfx.getFip().getNbytes() + "";					
					data.add(2,value);

					//Size
					PublicFunctions.nbytes_to_string(xSent, pfx.getFip().getNbytes(), _temp_str);
					data.add(3,_temp_str.value);
					//Time
					//時間を計算
					double xtime=pfx.getTime_so_far();
					// Seconds split into hours, minutes and seconds: 3725 gives "01:02:05", and
					// over 99 hours the hour part prints more digits.
					int xhour=(int)(xtime/3600);
					int xmin=(int)(xtime/60)%60;
					int xsec=(int)xtime%60;
					value=df2.format(xhour)+":"+df2.format(xmin)+":"+df2.format(xsec);
					data.add(4,value);
					//Speed
					String speed="0KBps";
					if (pfx.getFxp()!=null)
					{
						// Bytes per second shown in KB: 51200 gives "50KBps"; NumberFormat rounds
						// and may group digits, e.g. "2,000KBps".
						speed= nf.format(pfx.getFxp().getXfer_speed()/1024.0) + "KBps";
					}
					data.add(5,speed);
					//Status
					data.add(6,getTransferStatus(pfx));
					dtm_trans.addRow(data);
				//そうでない場合、以前の状態と比較して変化がないかアップデート
				} else {
					//Project
					if (!pfx.getFip().getProject().get_project_name().equals(dtm_trans.getValueAt(i, 0))){
						dtm_trans.setValueAt(pfx.getFip().getProject().get_project_name(),i,0);
					}
					//File
					if (!pfx.getFip().getName().equals(dtm_trans.getValueAt(i, 1))){
						dtm_trans.setValueAt(pfx.getFip().getName(),i,1);
					}
					//Progress
					double xSent=0;

					//ダウンロード中のファイルはまだFileXferPersistentがない
					//その代わりにディスクのファイルサイズを参照する
					if (pfx.getFxp()!=null)
					{
						xSent=pfx.getFxp().getBytes_xferred();
					}else{
						PublicFunctions.get_pathname(pfx.getFip(), _temp_str);
						String pathname=_temp_str.value;
						if (PublicFunctions.file_size(pathname, _temp_double)!=0){
							_temp_double.value=0.0;
						}
						xSent=_temp_double.value;;
						if(pfx.isIs_upload()){
							xSent=0.0;
						}
					}
					String value = 100*xSent/pfx.getFip().getNbytes()+ "";
					// Progress is written on every refresh without comparing.
					dtm_trans.setValueAt(value,i,2);

					//Size
					PublicFunctions.nbytes_to_string(xSent, pfx.getFip().getNbytes(), _temp_str);
					if(!_temp_str.value.equals(dtm_trans.getValueAt(i, 3))){
						dtm_trans.setValueAt(_temp_str.value,i,3);
					}

					//Time
					//時間を計算
					double xtime=pfx.getTime_so_far();
					int xhour=(int)(xtime/3600);
					int xmin=(int)(xtime/60)%60;
					int xsec=(int)xtime%60;
					value=df2.format(xhour)+":"+df2.format(xmin)+":"+df2.format(xsec);
					if(!value.equals(dtm_trans.getValueAt(i, 4))){
						dtm_trans.setValueAt(value,i,4);
					}

					//Speed
					String speed="0KBps";
					if (pfx.getFxp()!=null)
					{
						speed= nf.format(pfx.getFxp().getXfer_speed()/1024.0) + "KBps";
					}
					if(!speed.equals(dtm_trans.getValueAt(i, 5))){
						dtm_trans.setValueAt(speed,i,5);
					}

					//Status
					String status=getTransferStatus(pfx);
					if(!status.equals(dtm_trans.getValueAt(i, 6))){
						dtm_trans.setValueAt(status,i,6);
					}	
				}
			}
			dtm_trans.setRowCount(v_pfx.size());
			break;	
		// Message rows are added by MessageUser; this branch only trims the oldest row when the
		// table is over the limit.
		case 3:
			if (Macro.MAX_MES_LINES<dtm_mess.getRowCount())
				dtm_mess.removeRow(0);
			break;
		}
	}

	/**
	 * Times are compared in seconds. A pending retry wins over the give-up codes: a next request
	 * 300 s ahead gives the retry prefix plus "00:05:00". Otherwise the give-up codes map to
	 * download or upload failed, and the rest to uploading for locally made files or downloading.
	 * Suspension wraps the text, e.g. "Suspended(Uploading)".
	 */
	private String getTransferStatus(Pers_File_Xfer pfx) {
		DecimalFormat df2 = new DecimalFormat("#00");
		Date now=new Date();
		String status;
		if(pfx.getNext_request_time()>now.getTime()/1000){
			//次回のリトライまでの時間
			double xtime=pfx.getNext_request_time()-now.getTime()/1000;
			int xhour=(int)(xtime/3600);
			int xmin=(int)(xtime/60)%60;
			int xsec=(int)xtime%60;
			status=status_message[10]+" "+df2.format(xhour)+":"+df2.format(xmin)+":"+df2.format(xsec);				
		}else if(pfx.getFip().getStatus()==Macro.ERR_GIVEUP_DOWNLOAD){
			//ダウンロードに失敗
			status=status_message[11];
		}else if(pfx.getFip().getStatus()==Macro.ERR_GIVEUP_UPLOAD){
			//アップロードに失敗
			status=status_message[12];
		}else{
			//ローカルで生成されたファイルはアップロード中
			if(pfx.getFip().isGenerated_locally()){
				status=status_message[8];
			//ダウンロード中
			}else{
				status=status_message[9];
			}
		}

		if (PublicVariables.gstate.isActivities_suspended()) {
			// Suspended(Current Status)
			status = status_message[13] + "(" + status + ")";
		}
		return status;
	}

	/**
	 * リザルトのステータスの文字列を返す
	 * 
	 * @param active_task
	 *            active_task
	 * @param result
	 *            result
	 * @return ステータスの文字列
	 */
	private String getResultStatus(Active_Task active_task, Result result) {
		// Maps the result state to a status entry. In the downloading and uploading states a
		// result already ready to report shows as failed; states not listed show acknowledged,
		// ready to report or invalid state in that order of checks. Suspension wraps the text as
		// in getTransferStatus.
		String status = null;
		switch (result.getState()) {
		case Macro.RESULT_NEW:
			status = status_message[0];
			break;
		case Macro.RESULT_FILES_DOWNLOADING:
			if (result.isReady_to_report()) {
				status = status_message[11];
			} else {
				status = status_message[9];
			}
			break;
		case Macro.RESULT_FILES_DOWNLOADED:
			if (active_task != null) {
				status = status_message[1];
			} else {
				status = status_message[2];
			}
			break;
		case Macro.RESULT_COMPUTE_DONE:
			status = status_message[3];
			break;
		case Macro.RESULT_FILES_UPLOADING:
			if (result.isReady_to_report()) {
				status = status_message[12];
			} else {
				status = status_message[8];
			}
			break;
		default:
			if (result.isGot_server_ack()) {
				status = status_message[5];
			} else if (result.isReady_to_report()) {
				status = status_message[4];
			} else {
				status = status_message[6];
			}
			break;
		}

		StringBuffer strbuf = new StringBuffer();
		if (PublicVariables.gstate.isActivities_suspended()) {
			// Suspended(Current Status)
			strbuf.append(status_message[13]);
			strbuf.append("(");
			strbuf.append(status);
			strbuf.append(")");
		} else {
			strbuf.append(status);
		}
		return strbuf.toString();
	}

	/**
	 * リザルトのComp_Time(To Completion)の文字列を返す
	 * 
	 * @param active_task
	 *            active_task
	 * @param result
	 *            result
	 * @return Comp_Timeの文字列
	 */
	private String getActive_Task_Comp_Time(Active_Task active_task,
			Result result) {
		// Without an active task, an unfinished result uses the client's CPU estimate and a
		// finished one 0; a negative estimate from the task also falls back to the client's
		// estimate. Any value not above 0 shows "---", and 5400.7 s shows "01:30:00".
		double tocomp;
		if (active_task == null) {
			if (result.getState() < Macro.RESULT_COMPUTE_DONE) {
				tocomp = PublicVariables.gstate.estimate_cpu_time(result
						.getWup());
			} else {
				tocomp = 0;
			}
		} else {
			tocomp = active_task.est_time_to_completion();
			if (tocomp < 0) {
				tocomp = PublicVariables.gstate.estimate_cpu_time(result
						.getWup());
			}
		}
		String cpu_time;
		if (tocomp > 0) {
			int cpuhour = (int) (tocomp / 3600);
			int cpumin = (int) (tocomp / 60) % 60;
			int cpusec = (int) tocomp % 60;
			DecimalFormat df = new DecimalFormat("00");
			cpu_time = df.format(cpuhour) + ":" + df.format(cpumin) + ":"
					+ df.format(cpusec);
		} else
			cpu_time = "---";
		return cpu_time;
	}

	/**
	 * リザルトのCPUTimeの文字列を返す
	 * 
	 * @param active_task
	 *            active_task
	 * @param result
	 *            result
	 * @return CPUTimeの文字列
	 */
	private String getActive_Task_cputime(Active_Task active_task, Result result) {
		// CPU time comes from the running task, else 0 before RESULT_COMPUTE_DONE or the final CPU
		// time after it; exactly 0 shows "---", and 3725 s shows "01:02:05".
		double cur_cpu;
		if (active_task != null) {
			cur_cpu = active_task.getCurrent_cpu_time();
		} else {
			if (result.getState() < Macro.RESULT_COMPUTE_DONE)
				cur_cpu = 0;
			else
				cur_cpu = result.getFinal_cpu_time();
		}
		// CURRENT
		int cpuhour = (int) (cur_cpu / 3600);
		int cpumin = (int) (cur_cpu / 60 % 60);
		int cpusec = (int) cur_cpu % 60;
		String cpu_time;
		if (cur_cpu == 0) {
			cpu_time = "---";
		} else {
			DecimalFormat df = new DecimalFormat("00");
			cpu_time = df.format(cpuhour) + ":" + df.format(cpumin) + ":"
					+ df.format(cpusec);
		}
		return cpu_time;
	}


	/**
	 * Dispatches by the identity of the clicked item. Attach and detach refresh the tab at once;
	 * the other commands wait for the next timer pass.
	 */
	public void actionPerformed(ActionEvent ae) {
		Component com = (Component) ae.getSource();
		// ラジオボタンで実行モードを変更 (1: 常に実行, 2: 設定に従う, 3: 一時停止)
		if (com == mi_run_always) {
			// Only the run request in the client state is changed; the radio group already shows
			// the new choice.
			PublicVariables.gstate.setUser_run_request(Macro.USER_RUN_REQUEST_ALWAYS);
		} else if (com == mi_run) {
			PublicVariables.gstate.setUser_run_request(Macro.USER_RUN_REQUEST_AUTO);
		} else if (com == mi_suspend) {
			PublicVariables.gstate.setUser_run_request(Macro.USER_RUN_REQUEST_NEVER);
		} else if (com == mi_hide) {
			OnCommandHide();
		} else if (com == mi_quit) {
			OnCommandExit();
		} else if (com == mi_runbenchmarks) {
			PublicVariables.gstate.fork_run_cpu_benchmarks();
		} else if (com == mi_attach_to_project) {
			OnCommandSettingLogin();
			UpdateGUI(PublicVariables.gstate);
		} else if (com == mi_set_proxy) {
			OnCommandSettingProxyServer();
		} else if (com == mi_AutoGraphics)  {
			if(mi_AutoGraphics.isSelected()){
				onGraphic();
			}else{
				offGraphic();
			}
		} else if (com == mi_about) {
			JAboutDialog d_about = new JAboutDialog(language);
			d_about.OnInitDialog();
		} else if (com == pop_proj_detach) {
			OnCommandProjectDetach();
			UpdateGUI(PublicVariables.gstate);
		} else if (com == pop_proj_reset) {
			OnCommandProjectReset();
		} else if (com == pop_proj_update) {
			OnCommandProjectGetPrefs();
		} else if (com == pop_proj_web) {
			OnCommandProjectWebSite();
		} else if (com == pop_res_show) {
			OnCommandWorkShowGraphics();
		} else if (com == pop_trans_retry) {
			OnCommandTransfersRetryNow();
		} else if (com == pop_mess_copy) {
			OnCommandMessageCopyToClip();
		} else if (mi_skinlfs.contains(com)) {
			int index = mi_skinlfs.indexOf(com);
			String skin_name = ((JMenuItem) mi_skinlfs.get(index)).getText();
			changeSkinLF(skin_name);
		} else {
			// Anything else is compared with the look-and-feel items, using the parallel
			// lookAndFeels array for the class name.
			for (int i = 0; i < mi_lookAndFeels.length; i++) {
				if (com == mi_lookAndFeels[i]) {
					changeLookAndFeel(lookAndFeels[i].getClassName());
				}
			}
		}
	}

	public void OnCommandProjectWebSite() {
		// The selected row is used as an index into getProjects(), relying on UpdateGUI keeping
		// row order equal to vector order.
		int row = table_proj.getSelectedRow();
		if (row < 0 || table_proj.getRowCount() < row)
			return;
		Project proj = (Project) PublicVariables.gstate.getProjects().elementAt(
				row);
		if (proj != null) {
			try {
				BrowserLauncher.openURL(proj.getMaster_url());
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this,
						"ブラウザを使用することができません");
				e.printStackTrace();
			}
		}
	}

	public void OnCommandMessageCopyToClip() {
		Clipboard clipboard = getToolkit().getSystemClipboard();

		// Each selected row becomes "project - time - message" plus a newline; with nothing
		// selected an empty string goes to the clipboard.
		int[] rows = table_mess.getSelectedRows();
		StringBuffer strBuffer = new StringBuffer("");

		for (int i = 0; i < rows.length; i++) {
			if (rows[i] >= 0 && table_mess.getRowCount() >= rows[i]) {
				strBuffer.append((String) dtm_mess.getValueAt(rows[i], 0));
				strBuffer.append(" - ");
				strBuffer.append((String) dtm_mess.getValueAt(rows[i], 1));
				strBuffer.append(" - ");
				strBuffer.append((String) dtm_mess.getValueAt(rows[i], 2));
				strBuffer.append("\n");
			}
		}
		String message = strBuffer.toString();
		// 選択されたメッセージをクリップボードにコピー

		StringSelection selection = new StringSelection(message);
		// The selection object also serves as clipboard owner.
		clipboard.setContents(selection, selection);
	}

	protected void OnCommandTransfersRetryNow() {
		int row = table_trans.getSelectedRow();
		if (row < 0 || table_trans.getRowCount() < row)
			return;
		Pers_File_Xfer pfx = (Pers_File_Xfer) PublicVariables.gstate
				.getPers_file_xfers().getPers_file_xfers().elementAt(row);
		if (pfx != null)
			pfx.setNext_request_time(0);
	}

	protected void OnCommandWorkShowGraphics() {
		int row = table_resul.getSelectedRow();
		if (row < 0 || table_resul.getRowCount() < row)
			return;
		
		// Switching to the graphics tab fires stateChanged first; onGraphic then turns auto
		// graphics on and paints getActiveTask's first active task, whichever row was chosen.
		t_pane.setSelectedIndex(4);
		onGraphic();
	}

	public void OnCommandHide() {
		setState(Frame.ICONIFIED);
	}

	public void OnCommandProjectReset() {
		int row = table_proj.getSelectedRow();
		if (row < 0 || table_proj.getRowCount() < row)
			return;

		Vector projects = PublicVariables.gstate.getProjects();
		Project project = (Project) projects.elementAt(row);
		String project_name = project.getProject_name();

		// "%1" is put back after the dialog, so the template can be reused; the name is quoted for
		// the regex.
		m_DialogResetQuery = m_DialogResetQuery.replaceFirst("%1", Matcher.quoteReplacement(project_name));

		int retval = JOptionPane.showConfirmDialog(this, m_DialogResetQuery,
				"boinc_gui", JOptionPane.YES_NO_OPTION);
		// YES_OPTION and OK_OPTION are both 0, so choosing Yes passes this test.
		if (retval == JOptionPane.OK_OPTION)
			PublicVariables.gstate.reset_project(project);

		m_DialogResetQuery = m_DialogResetQuery.replaceFirst(Pattern.quote(project_name),
				"%1");
	}

	public void OnCommandProjectGetPrefs() {
		int row = table_proj.getSelectedRow();
		if (row < 0 || table_proj.getRowCount() < row)
			return;
		Vector projects = PublicVariables.gstate.getProjects();
		Project project = (Project) projects.elementAt(row);
		if (project != null) {
			// The project is marked as wanting a scheduler request, with now as its earliest time.
			project.setSched_rpc_pending(true);
			project.setMin_rpc_time(new Date());
		}
	}

	private void OnCommandSettingProxyServer() {
		JProxyDialog d_proxy = new JProxyDialog(language);
		int retval = d_proxy.show();
		if (retval == JOptionPane.OK_OPTION) {
			PublicVariables.gstate.setUse_http_proxy(d_proxy.isUseHttpProxy());
			PublicVariables.gstate.setUse_http_proxy_auth(d_proxy.isUseHttpProxyAuth());
			PublicVariables.gstate.setProxy_server_name(d_proxy.getHttpProxyName());
			PublicVariables.gstate.setProxy_server_port(d_proxy.getHttpProxyPort());
			PublicVariables.gstate.setProxy_user(d_proxy.getProxyUserName());
			PublicVariables.gstate.setProxy_pass(d_proxy.getProxyPasswd());
			// With the proxy off, setProxy gets an empty host and port 80.
			if (d_proxy.isUseHttpProxy())
				PublicFunctions.setProxy(PublicVariables.gstate.getProxy_server_name(), 
						PublicVariables.gstate.getProxy_server_port());
			else
				PublicFunctions.setProxy("", 80);
		}
	}

	public void OnCommandProjectDetach() {
		int row = table_proj.getSelectedRow();
		if (row < 0 || table_proj.getRowCount() < row)
			return;

		Vector projects = PublicVariables.gstate.getProjects();
		Project project = (Project) projects.elementAt(row);
		String project_name = project.getProject_name();

		// quoteReplacement keeps "$" and "\" in the name literal; after the dialog the quoted name
		// is turned back into "%1" so the template serves the next call.
		m_DialogDetachQuery = m_DialogDetachQuery.replaceFirst("%1",
				Matcher.quoteReplacement(project_name));

		int retval = JOptionPane.showConfirmDialog(this, m_DialogDetachQuery,
				"boinc_gui", JOptionPane.YES_NO_OPTION);
		if (retval == JOptionPane.OK_OPTION)
			DetachProject(project);

		m_DialogDetachQuery = m_DialogDetachQuery.replaceFirst(Pattern.quote(project_name),
				"%1");
	}

	public void OnCommandSettingLogin() {
		JLoginDialog loginDialog = new JLoginDialog(language);
		int retval = loginDialog.show();
		if (retval == JOptionPane.OK_OPTION) {
			String str_auth = loginDialog.getTf_auth().getText();
			String str_url = loginDialog.getTf_url().getText();
			// The dialog's URL and authenticator text go to the client state unchanged.
			PublicVariables.gstate.add_project(str_url, str_auth);
		}
		loginDialog = null;
	}

	private void SaveUserSettings() {
		JTable[] tables = { table_proj, table_resul, table_trans, table_mess };
		String path = Macro.INI_FILE_NAME;
		// The file is deleted and then written in full; its keys mirror those read by
		// LoadUserSettings.
		PublicFunctions.boinc_delete_file(path);

		Properties prop = new Properties();
		prop.setProperty("xposition", String.valueOf(getLocation().x));
		prop.setProperty("yposition", String.valueOf(getLocation().y));
		prop.setProperty("width", String.valueOf(getWidth()));
		prop.setProperty("height", String.valueOf(getHeight()));
		prop.setProperty("selection", String.valueOf(t_pane.getSelectedIndex()));

		int i;
		for (i = 0; i < tables.length; i++) {
			for (int j = 0; j < tables[i].getColumnCount(); j++) {
				String colName = tables[i].getModel().getColumnName(j);
				// The current width is saved and restored later as the preferred width.
				prop.setProperty(tab_name[i] + "-" + j, String
						.valueOf(tables[i].getColumn(colName).getWidth()));
			}
		}

		// now_lf is stored as "lookandfeel" only when it matches an installed class name and as
		// "skinlf" only when it matches a theme item's text, so a single key carries it.
		for (i = 0; i < lookAndFeels.length; i++) {
			if (now_lf.equalsIgnoreCase(lookAndFeels[i].getClassName())) {
				prop.setProperty("lookandfeel", now_lf);
			}
		}

		for (i = 0; i < mi_skinlfs.size(); i++) {
			String skinlf = ((JMenuItem) mi_skinlfs.get(i)).getText();
			if (now_lf.equalsIgnoreCase(skinlf)) {
				prop.setProperty("skinlf", now_lf);
			}
		}

		prop.setProperty("autographics", mi_AutoGraphics.isSelected() ? "true"
				: "false");

		try {
			FileOutputStream out = new FileOutputStream(path);
			prop.store(out, "WINDOW");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void OnCommandExit() {
		PublicVariables.already_exited = false;
		if (PublicVariables.already_exited) {
			return;
		}
		PublicVariables.already_exited = true;

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The timer task is cancelled before the client state is cleaned up, so no further
		// do_something() pass runs against a client that is shutting down. An exit during
		// construction comes before the timer exists.
		if (main_timer != null) main_timer.cancel();
		if (gui_timer != null) gui_timer.cancel();
		// Transfers are suspended before the client shuts down; settings are saved after that and
		// just before System.exit ends the JVM.
		PublicVariables.gstate.getPers_file_xfers().suspend();
		PublicVariables.gstate.cleanup_and_exit();

		SaveUserSettings();
		//mainプロセスを終了させる
		System.exit(0);
	}

	public void OnBenchmarksBegin() {
		// Called from outside: the Run Benchmarks item stays disabled until OnBenchmarksEnd
		// enables it again.
		mi_runbenchmarks.setEnabled(false);
	}

	public void OnBenchmarksEnd() {
		mi_runbenchmarks.setEnabled(true);
	}

	/**
	 * Get the application graphics panel.
	 * 
	 * @return the panels instance to draw application graphics.
	 */
	public JPanel getApplicationPanel() {
		// Returns the CardLayout container t_graphic, not appGraphicPanel, which
		// getAppGraphicPanel returns.
		return t_graphic; 
	}
	
	/**
	 * load 'filename' from the classpath resources, or from the local
	 * 'res' folder, as ImageIcon
	 * 
	 * @param filename
	 *            image filename
	 * @return ImageIcon
	 */
	protected ImageIcon getImageIcon(String filename) {
		ImageIcon ii = null;
		String path = "";

		// A classpath resource under "/res/" is preferred; otherwise the path "res/<name>" is read
		// relative to the working directory.
		path = "/res/" + filename;
		if (getClass().getResource(path) != null) {
			ii = new ImageIcon(this.getClass().getResource(path));
		} else {
			path = "res/" + filename;
			ii = new ImageIcon(path);
		}
		return ii;
	}

	protected void createAdvertisement() {
		JPanel south_panel = new JPanel();

		// A row along the bottom of the window: the logo on the left, then the advert label that
		// LoadLanguage fills.
		south_panel.setLayout(new BoxLayout(south_panel, BoxLayout.X_AXIS));

		// ロゴのイメージアイコンを生成
		ImageIcon renriza = getImageIcon(Macro.IMG_LOGO);
		south_panel.add(new JLabel(renriza, SwingConstants.RIGHT));

		advert = new JLabel("", SwingConstants.LEFT);
		south_panel.add(advert);

		getContentPane().add(south_panel, BorderLayout.SOUTH);
	}

	/**
	 * 各APPがグラフィックを持っていない時に表示するデフォルトのグラフィックを表示
	 *
	 */
	public void showDefaultGraphics() {
			
		((CardLayout) t_graphic.getLayout()).show(t_graphic,
				DEFAULT_GRAPHIC_PANEL_NAME);
	}

	/**
	 * APPのグラフィックを表示 APP本体のグラフィックの描画は別途
	 *
	 */
	public void showAppGraphics() {
		((CardLayout) t_graphic.getLayout()).show(t_graphic,
				APP_GRAPHIC_PANEL_NAME);
	}

	
	/**
	 * Unchecks the menu item, clears the flag and shows the default card; painting of the first
	 * active task is stopped only while the graphics tab is showing.
	 */
	public void offGraphic() {
		mi_AutoGraphics.setSelected(false);
		autoGraphicDraw = false;
		showDefaultGraphics();

		if(isGraphicTabOpened()){
			Active_Task active_task = getActiveTask();
			if (active_task != null){
				active_task.offPaint();
			}
		}
	}

	/**
	 * Checks the menu item, sets the flag and shows the application card; on the graphics tab it
	 * starts painting the first active task and falls back to the default card when there is no
	 * task or onPaint returns false.
	 */
	public void onGraphic() {
		mi_AutoGraphics.setSelected(true);
		autoGraphicDraw = true;		
		showAppGraphics();

		if(isGraphicTabOpened()){
			Active_Task active_task = getActiveTask();
			if (active_task != null) {
				if(!active_task.onPaint()){
					showDefaultGraphics();
				}
			}else{
				showDefaultGraphics();
			}
		}
	}

	/**
	 * Returns the first task in the client's active task set, or null when the state, the set or
	 * its list is empty; callers treat it as the task whose graphics are shown.
	 */
	public Active_Task getActiveTask() 
	{
		//現在実行中のタスク
		Active_Task active_task=null;

		if(PublicVariables.gstate == null){
			return active_task;
		}
		
		Active_Task_Set active_set = PublicVariables.gstate.getActive_tasks();
		if(active_set==null){
			return active_task;			
		}
		
		//現在実行中のタスクを表示
		if (active_set!=null && active_set.getActive_tasks().size() > 0) {
			active_task = (Active_Task) active_set.getActive_tasks().get(0);
		}
		return active_task;
	}
	
	
	private void createDefaultGraphicPanel() {
		// default graphic panel
		JLabel defaultButton = new JLabel(getImageIcon(Macro.IMG_DEFAULT_GRAPHIC));
		// A 1x1 grid makes the default image label fill the card.
		defaultGraphicPanel.setLayout(new GridLayout(1, 1));
		defaultGraphicPanel.add(defaultButton);
	}


	public JPanel getAppGraphicPanel(){
		return appGraphicPanel;
	}
	
	/**
	 * Lets other code read whether auto graphics is on.
	 */
	public boolean isAutoGraphicDraw(){
		return autoGraphicDraw;
	}
}
