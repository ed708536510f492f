/*
 * Builds a two-row login form for an OK/Cancel confirm box over the main window, asking for a
 * project URL and an account key. The constructor creates the widgets with English defaults.
 * LoadLanguage then replaces the labels, the title and the tooltip texts with translations, before
 * the tooltips are applied and the form is laid out. show blocks until the box closes, and callers
 * then read the typed values from the text fields returned by the getters.
 */
package jp.co.renriza.cell.boinc.gui;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.renriza.cell.boinc.Language;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc._String;

public class JLoginDialog {
	
	/**
	 * Section name passed to every translation lookup in LoadLanguage.
	 */
	private final String SECTION = "DIALOG-LOGIN";
	
	private Language language;
	//コンポーネント
	private JLabel l_strAuth;
	private JLabel l_strUrl;
	private JTextField tf_url;
	private JTextField tf_auth;
	
	//ツールチップ
	private String tool_tf_url;
	private String tool_tf_auth;
	
	//ダイアログのタイトル
	private String title;
	
	//表示部
	JPanel p_display;
	
	public JLoginDialog(Language lang){
		
		language = lang;
		
		//コンポーネントを生成
		l_strUrl = new JLabel("URL:");
		l_strAuth = new JLabel("Account Key:");
		tf_url = new JTextField(25);
		tf_auth = new JTextField(25);
		
		//初期化
		title = "login project";
		tool_tf_url = "The URL for the website of the project.";
		tool_tf_auth = "The authorization code received in your confirmation email.";
		
		//言語 をロード
		LoadLanguage();
		
		//ツールチップ を加える
		tf_auth.setToolTipText(tool_tf_auth);
		tf_url.setToolTipText(tool_tf_url);
		
		//表示部生成
		p_display = new JPanel();
		// Two rows of two cells filled row by row, so each label sits to the left of its field.
		p_display.setLayout(new GridLayout(2,2));
		p_display.add(l_strUrl);
		p_display.add(tf_url);
		p_display.add(l_strAuth);
		p_display.add(tf_auth);
	}
	
	private void LoadLanguage(){
		_String _trans = new _String();
		
		//title
		language.get_translation(SECTION, "Title", _trans, 0);
		title = _trans.value;
		
		//ラベル
		//key = "URL:"
		language.get_translation(SECTION, "URL:" , _trans, 0);
		l_strUrl.setText(_trans.value);
		
		//key = "Account Key:"
		language.get_translation(SECTION, "Account Key:" , _trans, 0);
		l_strAuth.setText(_trans.value);
		
		//ツールチップ
		language.get_translation(SECTION, tool_tf_url, _trans, 0);
		// The English tooltip text is itself the lookup key; its translation replaces it before
		// the constructor sets it on the field.
		tool_tf_url = _trans.value;
		
		language.get_translation(SECTION, tool_tf_auth, _trans, 0);
		tool_tf_auth = _trans.value;
		
	}
	
	/**
	 * Returns JOptionPane's result: OK_OPTION, CANCEL_OPTION, or CLOSED_OPTION if the box is
	 * closed without a button.
	 */
	public int show(){
		int ret = JOptionPane.showConfirmDialog(PublicVariables.g_myWnd, 
				p_display, title, JOptionPane.OK_CANCEL_OPTION);
		return ret;
	}
	
	public JTextField getTf_auth() {
		return tf_auth;
	}

	public JTextField getTf_url() {
		return tf_url;
	}
}
