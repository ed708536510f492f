/*
 * A white Swing panel that first paints its default background and then passes its Graphics to the
 * attached BoincApplication, but only while that application reports its graphics as shown.
 * setApp(null) detaches it, and clearPanel removes child components and restores the white
 * background.
 */
package jp.co.renriza.cell.org;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class AppGraphicsPanel extends JPanel {
	private BoincApplication app;
	private Color defaultBackground = Color.white;
	
	public AppGraphicsPanel() {
		super();
		setBackground(defaultBackground);
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// アプリケーション固有のグラフィックスの描画
		if (app != null && app.isShowGraphic()) app.boinc_paint(g);
	}
	
	public void setApp(BoincApplication app) {
		this.app = app;
	}
	
	public void clearPanel() {
		removeAll();
		setBackground(defaultBackground);
	}
}
