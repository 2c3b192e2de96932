package com.rentatec.nfs.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds the message boxes and buttons that the windows show.
 */
public class OpenWindows {

	/**
	 * Waits up to 10 s for a shown dialog with this title, closes it and returns its text.
	 */
	public static String closeDialog(String title) throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()
						&& title.equals(((JDialog) window).getTitle())) {
					JOptionPane pane = find(JOptionPane.class, window).get(0);
					SwingUtilities.invokeAndWait(window::dispose);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog \"" + title + "\" shown");
	}

	/**
	 * Answers the next file dialog shown within 10 s with this file, as if the user had chosen it.
	 */
	public static void chooseInFileDialog(final File file) {
		Thread answer = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof FileDialog && window.isShowing()) {
						FileDialog dialog = (FileDialog) window;
						dialog.setDirectory(file.getParent() + File.separator);
						dialog.setFile(file.getName());
						dialog.setVisible(false);
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * Clicks the button with this text on the event thread, as the user would, without waiting.
	 */
	public static void click(Container container, String text) {
		for (AbstractButton button : find(AbstractButton.class, container)) {
			if (text.equals(button.getText())) {
				SwingUtilities.invokeLater(button::doClick);
				return;
			}
		}
		throw new AssertionError("No button \"" + text + "\"");
	}

	public static List<String> buttonTexts(Container container) {
		List<String> texts = new ArrayList<String>();
		for (AbstractButton button : find(AbstractButton.class, container)) {
			texts.add(button.getText());
		}
		return texts;
	}

	private static <T> List<T> find(Class<T> type, Container container) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			} else if (component instanceof Container) {
				found.addAll(find(type, (Container) component));
			}
		}
		return found;
	}
}
