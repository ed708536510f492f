/*
 * Opens a URL with Desktop.browse where the desktop supports browsing, turning a malformed URL
 * into an IOException; otherwise starts xdg-open with the URL and returns without waiting for it.
 */
package jp.co.renriza.cell.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {
	public static void openURL(String url) throws IOException {
		if (Desktop.isDesktopSupported()
				&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return;
			} catch (URISyntaxException e) {
				throw new IOException(e.getMessage());
			}
		}
		new ProcessBuilder("xdg-open", url).start();
	}
}
