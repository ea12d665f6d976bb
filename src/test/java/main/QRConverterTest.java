/*
 * Drives the QRConverter window end to end from the test thread: the app is started through main,
 * simulated scanner keystrokes are typed into its text field, and then a save button is clicked
 * while the file chooser and confirmation dialogs are answered from outside the event thread. The
 * test and the click share the semaphore done: save releases it once the click handler returns,
 * and read or an explicit acquire takes it back. Every save must therefore be followed by exactly
 * one acquire before the next save.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QRConverterTest {
	static final String JANE = "BEGIN:VCARD\nN:Jane Roe\nORG:Acme\nTITLE:CTO\nTEL:+15551234\n"
			+ "ADR:;;1 Main St;Springfield;IL;62701;USA\nEMAIL:jane@acme.test\nNOTE:met at booth\nEND:VCARD\n";
	static final String BOB = "BEGIN:VCARD\nN:Bob Poe\nORG:Initech\nEMAIL:bob@initech.test\nEND:VCARD\n";
	/**
	 * The address part order differs from the vCard ADR order: the state IL comes before the city
	 * Springfield in the row.
	 */
	static final String JANE_ROW = "Jane Roe;Acme;CTO;+15551234;1 Main St;IL;Springfield;62701;USA;jane@acme.test;met at booth"
			+ QRConverter.newline;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	QRConverter frame;
	/**
	 * Starts at zero, so an acquire blocks until a click queued by save has fully finished.
	 */
	Semaphore done = new Semaphore(0);

	@Before
	public void start() throws Exception {
		// main can return before the window is visible, so the loop polls every 50 ms until a
		// showing QRConverter frame appears.
		QRConverter.main(new String[0]);
		while (frame == null) {
			Thread.sleep(50);
			for (Frame f : Frame.getFrames()) {
				if (f instanceof QRConverter && f.isShowing()) {
					frame = (QRConverter) f;
				}
			}
		}
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	// The scanner types each character into the text field, Enter as '\n'.
	void scan(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (char c : text.toCharArray()) {
				// Each character becomes a KEY_TYPED event with VK_UNDEFINED. All of them are
				// dispatched inside one invokeAndWait, so the whole text has been handled before
				// scan returns.
				frame.typingArea.dispatchEvent(new KeyEvent(frame.typingArea, KeyEvent.KEY_TYPED,
						System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			}
		});
	}

	// Clicks the button and answers its save dialog with the file; returns the preselected name.
	String save(JButton button, File file, boolean approve) throws Exception {
		// invokeLater rather than invokeAndWait, because doClick stays blocked while the modal
		// chooser is open; waiting here would block the test thread that has to answer the
		// chooser.
		SwingUtilities.invokeLater(() -> {
			button.doClick();
			done.release();
		});
		while (!frame.fc.isShowing()) {
			Thread.sleep(50);
		}
		// Captures the name the chooser proposes before it is replaced by the test's file.
		String preselected = frame.fc.getSelectedFile().getName();
		SwingUtilities.invokeAndWait(() -> {
			frame.fc.setSelectedFile(file);
			if (approve) {
				frame.fc.approveSelection();
			} else {
				frame.fc.cancelSelection();
			}
		});
		return preselected;
	}

	void answer(String title, String choice) throws Exception {
		// Polls until a showing JDialog with this exact title appears. If none ever shows, the
		// loop only ends at the test timeout.
		for (;;) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					AbstractButton b = button(w, choice);
					SwingUtilities.invokeAndWait(b::doClick);
					return;
				}
			}
			Thread.sleep(50);
		}
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			// The search is depth-first, and a match found inside a child container is returned
			// before the child itself is checked.
			AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
				found = (AbstractButton) child;
			}
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// Waits for the click to finish, then reads the file.
	String read(File file) throws Exception {
		// Blocks until the click from save returns, so the write has happened, or been skipped,
		// before the file is read.
		done.acquire();
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test(timeout = 20000)
	public void windowShowsInstructionsAndButtons() {
		assertEquals("QR Code Converter", frame.getTitle());
		assertTrue(frame.displayArea.isShowing());
		assertTrue(frame.displayArea.getText().contains("Important info"));
		for (String text : new String[] { "Clear", "Save as CSV file (;)", "Save as CSV file (,)", "Save as TXT file" }) {
			assertTrue(text, button(frame.buttonPanel, text).isShowing());
		}
	}

	@Test(timeout = 20000)
	public void cardsSaveAsSemicolonRowsOfElevenColumns() throws Exception {
		// Cards without an address, and one whose address ends in empty fields, keep all columns; only
		// the N: line gives the name, and a value holding the separator stays in one quoted column.
		scan(BOB + JANE + BOB + "BEGIN:VCARD\nN:Fox;Al\nFN:Al Fox\nADR:;;2 Elm St;Dover;DE;19901;\nEMAIL:al@fox.test\nEND:VCARD\n");
		File file = new File(folder.getRoot(), "leads.csv");
		save(frame.btnSaveAsCSVSemiColon, file, true);
		// Bob has only N, ORG and EMAIL, yet the row still has eleven columns: name, org, title,
		// tel, street, state, city, zip, country, email and note.
		String bobRow = "Bob Poe;Initech;;;;;;;;bob@initech.test;" + QRConverter.newline;
		// The name "Fox;Al" contains the separator, so it is quoted. The FN line is ignored, and
		// the empty country field stays an empty column.
		assertEquals(bobRow + JANE_ROW + bobRow + "\"Fox;Al\";;;;2 Elm St;DE;Dover;19901;;al@fox.test;" + QRConverter.newline,
				read(file));
	}

	@Test(timeout = 20000)
	public void commaCsvAndTxtUseCommaColumns() throws Exception {
		// An address field that holds a comma stays in one quoted column.
		scan(JANE.replace("1 Main St", "1 Main St, Suite 5"));
		// The whole expected row is the semicolon row with commas, plus a quoted street that now
		// holds a comma.
		String comma = JANE_ROW.replace(';', ',').replace("1 Main St", "\"1 Main St, Suite 5\"");
		File csv = new File(folder.getRoot(), "leads.csv");
		assertEquals("leads.csv", save(frame.btnSaveAsCSVComma, csv, true));
		assertEquals(comma, read(csv));
		File txt = new File(folder.getRoot(), "leads.txt");
		assertEquals("leads.txt", save(frame.btnSaveAsTXT, txt, true));
		assertEquals(comma, read(txt));
	}

	@Test(timeout = 20000)
	public void clearDropsEarlierCards() throws Exception {
		scan(BOB);
		SwingUtilities.invokeAndWait(frame.btnClear::doClick);
		scan(JANE);
		File file = new File(folder.getRoot(), "leads.csv");
		save(frame.btnSaveAsCSVSemiColon, file, true);
		assertEquals(JANE_ROW, read(file));
	}

	@Test(timeout = 20000)
	public void existingFileIsReplacedOnlyAfterYesAndCancelWritesNothing() throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), "old".getBytes("UTF-8"));
		scan(JANE);
		save(frame.btnSaveAsCSVSemiColon, file, true);
		answer("File exists", "No");
		assertEquals("old", read(file));
		save(frame.btnSaveAsCSVSemiColon, file, true);
		answer("File exists", "Yes");
		assertEquals(JANE_ROW, read(file));
		File other = new File(folder.getRoot(), "other.csv");
		save(frame.btnSaveAsCSVSemiColon, other, false);
		// Cancelling still ends the click and releases done, so it is acquired here to keep the
		// count balanced.
		done.acquire();
		assertFalse(other.exists());
		// The parent folder does not exist, so the write fails and the app shows a "Save failed"
		// dialog.
		save(frame.btnSaveAsCSVSemiColon, new File(folder.getRoot(), "missing/leads.csv"), true);
		answer("Save failed", "OK");
		done.acquire();
	}
}
