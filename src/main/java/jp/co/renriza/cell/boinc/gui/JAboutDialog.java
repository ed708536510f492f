/*
 * Shows a modal information box with a fixed title, an about icon taken from the main window, and
 * a text; each time OnInitDialog runs, a version line is prepended to the text built in the
 * constructor.
 */
package jp.co.renriza.cell.boinc.gui;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import jp.co.renriza.cell.boinc.Language;
import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.PublicVariables;

public class JAboutDialog {
	private String title = "cell computing 1.0.1";
	/**
	 * Evaluated at construction, so PublicVariables.g_myWnd must already be set when this object
	 * is created.
	 */
	private ImageIcon ico_boinc = PublicVariables.g_myWnd.getImageIcon(Macro.IMG_ABOUT);
	private Language language;
	private String message;
	
	public JAboutDialog(Language lang){
		language = lang;
		message = "Berkeley Open Infrastructure for Network Computing\n";
	}

	/*
	 * 初期化
	 */
	public void OnInitDialog(){
		
		//language をロード
		LoadLanguege();
		
		//バージョン取得
		double xVersion = 2.19;
		
		//表示するメッセージ
		String ver = "Powered by Boinc Beta version " + xVersion + "\n";
		message = ver + message;
		
		//ダイアログを表示
		JOptionPane.showMessageDialog(PublicVariables.g_myWnd,
				message, title, JOptionPane.INFORMATION_MESSAGE,ico_boinc);
		
	}
	
	public void LoadLanguege(){
		
	}
}
