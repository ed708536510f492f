/*
 * Shows an image in a borderless window near the screen centre until finish is called. The
 * constructor loads the image into a packed panel. run, meant for its own thread, shows the window
 * and checks show_flag every 50 ms, then hides and disposes it, so the window closes about one
 * sleep after finish.
 */
package jp.co.renriza.cell.org;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.plaf.BorderUIResource;

public class SplashWindow extends JWindow implements Runnable {

	private BufferedImage image;
	private final int WINDOW_WIDTH = 550;
	private final int WINDOW_HEIGHT = 400;
	private final int SLEEP_TIME = 50;
	private final int ALPHA_REDUCTION_RATE = 10;
	/**
	 * Volatile so that a finish called from another thread is seen by the loop in run.
	 */
	private volatile boolean show_flag = false;
	private JPanel panel;
	private JLabel label;
	private Image offImage;
	private Graphics offG;
	
	public SplashWindow() {
		super();
		initComponent(null);
	}
	public SplashWindow(String img_file) {
		super();
		initComponent(img_file);       
	}
	/**
	 * On a load failure, the stack trace is printed, image becomes null and the window is packed
	 * without the label. The no-argument constructor passes null, which string concatenation turns
	 * into the file name "null".
	 */
	public void initComponent(String img_file) {

		panel = new JPanel();
		panel.setBackground(Color.white);
		try {
			// クラスパス上のリソースを優先し，なければ作業ディレクトリから読み込む
			if(getClass().getResource("/res/" + img_file) != null) {
				image = ImageIO.read( getClass().getResource("/res/" + img_file));
				label = new JLabel(new ImageIcon(getClass().getResource("/res/" + img_file)));	
			} else {
				image = ImageIO.read( new File("res/" + img_file ));
				label = new JLabel(new ImageIcon("res/" + img_file));
			}
			
			label.setBorder(BorderUIResource.LineBorderUIResource.createBlackLineBorder());
			panel.add(label);
		} catch( Exception e ) {
			e.printStackTrace();
			image = null;
		}
		this.getContentPane().add(panel);
		this.pack();
		}
		
		public void run() {
			// Set here, so a finish called before run starts has no effect.
			show_flag = true;
			moveCenterLocation();
			this.setVisible(true);
			while(show_flag){
				try{
					Thread.sleep(SLEEP_TIME);
				} catch( InterruptedException e ) {
					e.printStackTrace();
					break;
				}
			}
			this.setVisible(false);
			image = null;
			this.dispose();
		}

		public void finish() {
			show_flag = false;
		}
			
		public void moveCenterLocation() {			
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension dimension = toolkit.getScreenSize();
			// Centres the fixed 550 by 400 size rather than the packed size: on a 1920 by 1080
			// screen the corner lands at (685, 340).
			this.setLocation(
				(int)((dimension.getWidth() - this.WINDOW_WIDTH ) / 2 ),
				(int)((dimension.getHeight() - this.WINDOW_HEIGHT ) / 2 )
			);
		}
}
