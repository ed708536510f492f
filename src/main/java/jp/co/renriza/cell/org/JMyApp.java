/*
 * Program entry point. It stores the arguments and takes a single-instance lock, showing a message
 * and exiting if the lock is not obtained. It then installs the security manager that loaded
 * application classes run under, loads the language data, shows a splash screen while the main
 * window is built, and opens the login dialog when no project is registered. Any exception during
 * start-up is shown in a dialog with its stack trace, and the process exits with status 1.
 */
package jp.co.renriza.cell.org;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import jp.co.renriza.cell.boinc.Language;
import jp.co.renriza.cell.boinc.Macro;
import jp.co.renriza.cell.boinc.PublicFunctions;
import jp.co.renriza.cell.boinc.PublicVariables;
import jp.co.renriza.cell.boinc.gui.JMainWindow;
import jp.co.renriza.cell.util.CellSecurityManager;

public class JMyApp{
	@SuppressWarnings("unused")
    private JMainWindow mainwindow;
    private Language language;
    
    public JMyApp(JMainWindow mainwindow){
    		this.mainwindow = mainwindow;    	
    	}

    public static void main(String[] args)
    {
    	// 引数を格納
		PublicVariables.argv = args;
		PublicVariables.argc = args.length;
    	
    	// ロックファイルを作る
		if(PublicFunctions.lock_file(Macro.LOCK_FILE_NAME) != 0)
		{
			try{
				// UIをOS任せにする
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
			}catch(ClassNotFoundException e){
				e.printStackTrace();
			}catch(InstantiationException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(UnsupportedLookAndFeelException e){
				e.printStackTrace();
			}
			// ロックに失敗したらエラーを表示して終了
			JOptionPane.showMessageDialog(null, "既に起動しています\n");
			System.exit(1);
		}
		
		// 読み込んだアプリケーションのクラスはセキュリティマネージャの下で動かす
		System.setSecurityManager(new CellSecurityManager());
    	try{
			// 言語ファイルを読み込む
			Language lang = PublicFunctions.getLanguage();
			// UTF-16のデータを変換する
			lang.contents2sjis();
			// ウィンドウを作成
			// 起動時のスプラッシュウィンドウ
			SplashWindow splash=null;
			Thread splash_run=null;
			try{
				splash=new SplashWindow(Macro.IMG_SPLASH);
				// The splash runs on its own thread so it can stay visible while JMainWindow is
				// constructed; a failure here is only printed and start-up continues.
				splash_run = new Thread(splash);
				splash_run.start();
			}catch(Exception e){
				e.printStackTrace();
			}
			//メインウィンドウ
	    	JMainWindow mainwindow = new JMainWindow(lang);
			//メインウィンドウの上にウィンドウ
	      	JMyApp myapp = new JMyApp(mainwindow);
	      	// スプラッシュウィンドウを終了
	      	if(splash != null){
	      		splash.finish();
	      	}
	      	splash = null;
	      	splash_run = null;
	      	// 言語ファイルを追加
	      	myapp.setLanguage(lang);

			// データが出来ていなければログインウィンドウを表示
			if(PublicVariables.gstate.getProjects().size() == 0){
				//ログインウィンドウを表示
				mainwindow.OnCommandSettingLogin();
				// GUIを更新する(ログインしたなら)
				mainwindow.RequestUpdateGUI();
			}
	    }catch(ClassNotFoundException cnfe){
	    	String msg = getExceptionMessage(cnfe);
	    	JOptionPane.showMessageDialog(null,"実行に必要なclassが見つかりませんでした\n" + msg);
	    	System.exit(1);
	    }catch(Exception e){
	    	String msg = getExceptionMessage(e);
	    	JOptionPane.showMessageDialog(null,"実行中にエラーが起こりました\n" + msg);
	    	System.exit(1);
	    }
    }
    
    /**
     * 例外の内容とスタックトレースを文字列にする
     * @param e
     */
    private static String getExceptionMessage(Exception e){
    	// Gives e.toString() followed by one "\tat Class(File:line)" entry per frame, with method
    	// names left out. No newline follows the first line, so the first frame is appended right
    	// after the message text.
    	StackTraceElement[] traceElement = e.getStackTrace();
    	StringBuffer message = new StringBuffer();
    	message.append(e.toString());
    	for(int i = 0; i < traceElement.length; i++){
    		message.append("\tat ");
    		message.append(traceElement[i].getClassName());
    		message.append("(");
    		message.append(traceElement[i].getFileName());
    		message.append(":");
    		message.append(traceElement[i].getLineNumber());
    		message.append(")");
    		message.append("\n");
    	}
    	return message.toString();
    }
    public Language getLanguage(){
    	return this.language;
    }
    public void setLanguage(Language language){
    	this.language = language;
    }
}
