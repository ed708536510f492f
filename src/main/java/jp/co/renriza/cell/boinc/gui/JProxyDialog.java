/*
 * Builds a proxy settings form for an OK/Cancel confirm box: an HTTP proxy group (enable box,
 * host, port) above an authorization group (enable box, user, password), under a wrapped
 * explanatory message. The constructor creates the widgets, loads translated texts and lays out
 * the panels. It then fills every field from PublicVariables.gstate and greys out the fields whose
 * flag is off. While the box is open, actionPerformed keeps field editability in step with the two
 * check boxes. After show returns, callers read the chosen values through the getters, which only
 * read the widgets.
 */
package jp.co.renriza.cell.boinc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import jp.co.renriza.cell.boinc.Language;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc._String;

public class JProxyDialog implements ActionListener{

	//言語ファイル
	private Language language;
	
	//ダイアログのタイトル
	private String title;
	//セクションのキー
	private final String SECTION = "DIALOG-PROXY";
	
	//コンポーネント
	private JPanel p_main;
	
	//http proxy --------------------------
	private JPanel p_http_proxy;
	private String http_proxy_title;
	private JTextArea l_message;
	private JLabel l_confirm_http_prxy;
	private JCheckBox c_confirm_http_proxy;
	private JLabel l_proxy_url;
	private JLabel l_proxy_port;
	private JTextField tf_proxy_url;
	private JFormattedTextField tf_proxy_port;
	
	//http proxy auth(認証) --------------------------
	private String proxy_auth_title;
	private JPasswordField tf_proxy_pass;
	private JTextField tf_proxy_user;
	private JLabel l_proxy_user;
	private JLabel l_proxy_pass;
	private JPanel p_proxy_auth;
	private JLabel l_confirm_proxy_auth;
	private JCheckBox c_confirm_proxy_auth;
	private JPanel p_http_proxy_north;	//http proxyとproxy authをもつ
	
	public JProxyDialog(Language lang){
		
		language = lang;
		
		//コンポーネントを生成
		p_main = new JPanel();
		p_http_proxy = new JPanel();
		p_proxy_auth = new JPanel();
		
		l_confirm_http_prxy = new JLabel();
		l_proxy_port = new JLabel();
		l_proxy_url = new JLabel();
		l_message = new JTextArea(); 
		l_message.setEditable(false);
		l_proxy_user = new JLabel();
		l_proxy_pass = new JLabel();
		l_confirm_proxy_auth = new JLabel();
		
		
		c_confirm_http_proxy = new JCheckBox();
		c_confirm_http_proxy.addActionListener(this);
		c_confirm_proxy_auth = new JCheckBox();
		c_confirm_proxy_auth.addActionListener(this);
		
		
		//int型でのformatを作成
		NumberFormat numFormat = NumberFormat.getIntegerInstance();
		//群区切を無効に設定
		numFormat.setGroupingUsed(false);
		
		// Integer format with grouping off, so a port such as 8080 shows as 8080 rather than
		// 8,080; the text set just below is later replaced by the stored port.
		tf_proxy_port = new JFormattedTextField(numFormat);
		tf_proxy_url = new JTextField(20);
		tf_proxy_port.setText("80");
		tf_proxy_port.setColumns(10);
		
		tf_proxy_user = new JTextField(20);
		tf_proxy_pass = new JPasswordField(20);
		
		
		//言語をロード
		LoadLanguage();
		
		//タイトル
		p_http_proxy_north = new JPanel();
		// Border titles are read from fields that LoadLanguage filled, so that call must come
		// before this point.
		p_http_proxy_north.setBorder(new TitledBorder(
				new LineBorder(Color.gray),http_proxy_title,
				TitledBorder.LEFT,TitledBorder.TOP));
		
		p_proxy_auth.setBorder(new TitledBorder(
				new LineBorder(Color.gray),proxy_auth_title,
				TitledBorder.LEFT,TitledBorder.TOP));
		
		
		//http proxy
		p_http_proxy.setLayout(new BorderLayout());
		JPanel p_http_top = new JPanel();
		JPanel p_http_middle = new JPanel();
		JPanel p_http_bottom = new JPanel();
		p_http_top.add(c_confirm_http_proxy);
		p_http_top.add(l_confirm_http_prxy);
		
		p_http_middle.add(l_proxy_url);
		p_http_middle.add(tf_proxy_url);
		p_http_bottom.add(l_proxy_port);
		p_http_bottom.add(tf_proxy_port);
		p_http_proxy.add(p_http_top,BorderLayout.NORTH);
		p_http_proxy.add(p_http_middle,BorderLayout.CENTER);
		p_http_proxy.add(p_http_bottom,BorderLayout.SOUTH);
		
		//proxy auth
		p_proxy_auth.setLayout(new BorderLayout());
		JPanel p_proxy_auth_top = new JPanel();
		JPanel p_proxy_auth_middle = new JPanel();
		JPanel p_proxy_auth_bottom = new JPanel();
		p_proxy_auth_top.add(c_confirm_proxy_auth);
		p_proxy_auth_top.add(l_confirm_proxy_auth);
		p_proxy_auth_middle.add(l_proxy_user);
		p_proxy_auth_middle.add(tf_proxy_user);
		p_proxy_auth_bottom.add(l_proxy_pass);
		p_proxy_auth_bottom.add(tf_proxy_pass);
		p_proxy_auth.add(p_proxy_auth_top,BorderLayout.NORTH);
		p_proxy_auth.add(p_proxy_auth_middle,BorderLayout.CENTER);
		p_proxy_auth.add(p_proxy_auth_bottom,BorderLayout.SOUTH);
		
		//http proxyとproxy authをまとめる
		p_http_proxy_north.setLayout(new GridLayout(2,1));
		// One column and two rows: the HTTP proxy group sits above the authorization group.
		p_http_proxy_north.add(p_http_proxy);
		p_http_proxy_north.add(p_proxy_auth);
		
		//フラグにより初期化
		//http proxy 
		c_confirm_http_proxy.setSelected(
				PublicVariables.gstate.isUse_http_proxy());
		// Shows the stored port as plain decimal text; getHttpProxyPort later parses this text
		// back.
		tf_proxy_port.setText(
				String.valueOf(PublicVariables.gstate.getProxy_server_port()));
		tf_proxy_url.setText(
				PublicVariables.gstate.getProxy_server_name());
		//auth
		c_confirm_proxy_auth.setSelected(
				PublicVariables.gstate.isUse_http_proxy_auth());
		tf_proxy_user.setText(
				PublicVariables.gstate.getProxy_user());
		tf_proxy_pass.setText(
				PublicVariables.gstate.getProxy_pass());
		
		//http proxyが使用されていないならば、textfieldを無効にする
		if(!PublicVariables.gstate.isUse_http_proxy()){
			// Matches the unchecked-proxy state of actionPerformed: URL and port are greyed and
			// read-only, and the auth check box is disabled; the auth fields follow their own flag
			// in the next block.
			tf_proxy_port.setEditable(false);
			tf_proxy_port.setForeground(Color.gray);
			tf_proxy_url.setText(
					PublicVariables.gstate.getProxy_server_name());
			tf_proxy_url.setEditable(false);
			tf_proxy_url.setForeground(Color.gray);
			c_confirm_proxy_auth.setEnabled(false);
		}
		
		if(!PublicVariables.gstate.isUse_http_proxy_auth()){
			// Greys out user and password when the stored auth flag is off, independently of the
			// proxy flag.
			tf_proxy_user.setEditable(false);
			tf_proxy_user.setForeground(Color.gray);
			tf_proxy_pass.setEditable(false);
			tf_proxy_pass.setForeground(Color.gray);
		}
		
		//メッセージをリサイズ
		resizeMessage();
		
		//p_mainにコンポーネントを加える
		p_main.setLayout(new BorderLayout());
		// By now resizeMessage has inserted line breaks into the message text.
		p_main.add(l_message,BorderLayout.NORTH);
		p_main.add(p_http_proxy_north,BorderLayout.CENTER);
		
	}
	
	/**
	 * Blocks until the box closes and returns OK_OPTION, CANCEL_OPTION or CLOSED_OPTION; the
	 * getters then give whatever the user left in the widgets.
	 */
	public int show(){
		int ret = JOptionPane.showConfirmDialog(
				PublicVariables.g_myWnd, p_main, title,
				JOptionPane.OK_CANCEL_OPTION); 
		return ret;
	}
	
	/**
	 * Each lookup uses the English text as its key in the DIALOG-PROXY section and reuses one
	 * holder, so its value is read right after each call; the two group titles are only stored,
	 * since their borders are built after this runs.
	 */
	private void LoadLanguage(){
		_String _trans = new _String();
		
		//title
		language.get_translation(SECTION, "Title", _trans, 0);
		title = _trans.value;
		
		//Label message
		//key = "Some organizations ..."
		language.get_translation(SECTION, 
				"Some organizations use an \"HTTP proxy\" or a \"SOCKS proxy\" " +
				"(or both) for increased security.  If you need to use a proxy, " +
				"fill in the information below.  If you need help, " +
				"ask your System Administrator or Internet Service Provider." 
				, _trans, 0);
		// The text is set unwrapped here; resizeMessage later breaks it into lines.
		l_message.setText(_trans.value);
		
		//Title：http proxy
		language.get_translation(SECTION, 
				"HTTP Proxy" , _trans, 0);
		http_proxy_title = _trans.value;
		//key = "Connect via HTTP Proxy Server"
		language.get_translation(SECTION, 
				"Connect via HTTP Proxy Server" , _trans, 0);
		l_confirm_http_prxy.setText(_trans.value);
		//key = "http://"
		language.get_translation(SECTION, 
				"http://" , _trans, 0);
		l_proxy_url.setText(_trans.value);
		//key = "Port Number:"
		language.get_translation(SECTION, 
				"Port Number:" , _trans, 0);
		l_proxy_port.setText(_trans.value);
		
		//Title：auth
		language.get_translation(SECTION, 
				"Authorization" , _trans, 0);
		proxy_auth_title = _trans.value;
		//key = "Use Authorization"
		language.get_translation(SECTION, 
				"Use Authorization" , _trans, 0);
		l_confirm_proxy_auth.setText(_trans.value);
		//key = "Proxy user name:"
		language.get_translation(SECTION, 
				"Proxy user name:" , _trans, 0);
		l_proxy_user.setText(_trans.value);
		//key = "Proxy password:"
		language.get_translation(SECTION, 
				"Proxy password:" , _trans, 0);
		l_proxy_pass.setText(_trans.value);
		
	}
	//イベントアクションハンドラ
	/* 
	 * (非 Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		// Only the two check boxes register this listener, so the source is always one of them.
		Component com = (Component)ae.getSource();
		if(com == c_confirm_http_proxy){
			if(c_confirm_http_proxy.isSelected()){
				// Re-enables the auth check box without changing its tick or the user and password
				// fields.
				tf_proxy_port.setEditable(true);
				tf_proxy_port.setForeground(Color.black);
				tf_proxy_url.setEditable(true);
				tf_proxy_url.setForeground(Color.black);
				c_confirm_proxy_auth.setEnabled(true);
			}
			//チェックをはずしたら、入力項目をグレーにする
			else{
				tf_proxy_port.setEditable(false);
				tf_proxy_port.setForeground(Color.gray);
				tf_proxy_url.setEditable(false);
				tf_proxy_url.setForeground(Color.gray);
				// Clearing the auth tick as well means isUseHttpProxyAuth reports false whenever
				// the proxy is switched off here.
				c_confirm_proxy_auth.setSelected(false);
				c_confirm_proxy_auth.setEnabled(false);
				//proxyのauthをfalseにする
				tf_proxy_pass.setEditable(false);
				tf_proxy_pass.setForeground(Color.gray);
				tf_proxy_user.setEditable(false);
				tf_proxy_user.setForeground(Color.gray);
			}
		}
		else if(com == c_confirm_proxy_auth){
			if(c_confirm_proxy_auth.isSelected()){
				tf_proxy_pass.setEditable(true);
				tf_proxy_pass.setForeground(Color.black);
				tf_proxy_user.setEditable(true);
				tf_proxy_user.setForeground(Color.black);
			}
			//チェックをはずしたら、入力項目をグレーにする
			else{
				tf_proxy_pass.setEditable(false);
				tf_proxy_pass.setForeground(Color.gray);
				tf_proxy_user.setEditable(false);
				tf_proxy_user.setForeground(Color.gray);
			}
		}
	}
	
	/* http proxy */
	//boolean値を返す
	public boolean isUseHttpProxy(){
		return c_confirm_http_proxy.isSelected();	
	}
	//str型を返す
	public String getHttpProxyName(){
		return tf_proxy_url.getText();
	}
	//int型を返す
	public int getHttpProxyPort(){
		// Parses the field's current text, so "8080" gives 8080, while empty or non-numeric text
		// makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(tf_proxy_port.getText());
	}
	
	/* http auth(認証) */
	//boolean値を返す
	public boolean isUseHttpProxyAuth(){
		return c_confirm_proxy_auth.isSelected();
	}
	//str型を返す
	public String getProxyUserName(){
		return tf_proxy_user.getText();
	}
	//str型を返す
	public String getProxyPasswd(){
		// Copies the password field's characters into a new String.
		return new String(tf_proxy_pass.getPassword());
	}
	/*
	 * 
	 * 30文字ごとに"\n"をつける（じゃないと用語が見えない）
	 * 
	 */
	public void resizeMessage(){
		
		// Breaks are inserted into the growing buffer at indices 0, 30, 60 and so on, up to the
		// original length, so each earlier break shifts the later ones. For example, a
		// 65-character text gets a leading break, then breaks after its 29th and 58th characters.
		// Words may be split, and an empty text gets no leading break.
		int max = 30;	//一行何文字以下にするか
		//messageの文字列を得る
		String str = l_message.getText();
		//messageをstrbufにコピー
		StringBuffer strbuf = new StringBuffer(str);
		
		//文字数分繰り返すfor文
		for(int i=0; i < str.length(); i++){
			//もし、一行の文字数をこえそうなら"\n"をつける
			if(i%max == 0){
				strbuf.insert(i, "\n");
			}
		}
		
		//最後にも "\n"をつける(2回 ボーダーまでの幅より)
		strbuf.append("\n\n");
		// The wrapped text replaces the original in l_message, which the constructor then places
		// at the top of p_main.
		l_message.setText(strbuf.toString());
	}
}
