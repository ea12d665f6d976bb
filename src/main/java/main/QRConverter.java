/*
 * A Swing window collects every character typed into its top text field into one growing string,
 * fed by a scanner that types out vCard text. The buttons either clear that string or turn it into
 * delimiter-separated rows and write them through a save dialog. Conversion reads the string line
 * by line and keeps the latest value of each known vCard property. An END:VCARD line emits one row
 * and resets those values. After every button press, focus goes back to the text field so scanning
 * can continue.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class QRConverter extends JFrame implements KeyListener, ActionListener {
	private static final long serialVersionUID = 1L;
	JTextArea displayArea;
	JTextField typingArea;
	JButton btnClear;
	JButton btnSaveAsCSVSemiColon;
	JButton btnSaveAsCSVComma;
	JButton btnSaveAsTXT;
	JPanel buttonPanel;
	JFileChooser fc;
	
	/**
	 * Holds everything typed since start-up or the last Clear, including the newline from Enter;
	 * the text field's own contents are never read, so this buffer is the only input to
	 * conversion.
	 */
	String keyString = "";
	/**
	 * Default file names suggested in the save dialog; the user can change them there.
	 */
	static final String CSV = "leads.csv";
	static final String TXT = "leads.txt";
	/**
	 * Platform line separator that ends each output row; the input is still split on "\n" alone.
	 */
	static final String newline = System.getProperty("line.separator");
	
	
	public static void main(String[] args) {

        // If the look and feel can't be set, the error is printed and start-up continues with the
        // default one.
        try {
            // Use the Metal look and feel
        	UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        } 
        catch (UnsupportedLookAndFeelException ex) {
           ex.printStackTrace();
        }
        catch (IllegalAccessException ex) {
           ex.printStackTrace();
        }
        catch (InstantiationException ex) {
           ex.printStackTrace();
        }
        catch (ClassNotFoundException ex) {
           ex.printStackTrace();
        }
        
        //turn off bold metal fonts
        UIManager.put("swing.boldMetal", Boolean.FALSE); 
        
        //Schedule a job for the event dispatch thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
  
	}

	/**
	 * Components are added before pack() so the frame is sized to them, and the window is
	 * maximized only after it is visible.
	 */
	private static void createAndShowGUI() {
        QRConverter frame = new QRConverter("QR Code Converter");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 
        frame.addComponentsToPane();
 
        //Display the window.
        frame.pack();        
        frame.setVisible(true);
        //use it to maximize the window upon opening
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH); 
        
	}

	/**
	 * The frame itself listens to all four buttons and the text field, so actionPerformed tells
	 * the buttons apart by comparing object identity.
	 */
	private void addComponentsToPane() {

		btnClear = new JButton("Clear");
		btnSaveAsCSVSemiColon = new JButton("Save as CSV file (;)");
		btnSaveAsCSVComma = new JButton("Save as CSV file (,)");
		btnSaveAsTXT = new JButton("Save as TXT file");
		
		btnClear.addActionListener(this);
		btnSaveAsCSVSemiColon.addActionListener(this);
		btnSaveAsCSVComma.addActionListener(this);
		btnSaveAsTXT.addActionListener(this);
		
		fc = new JFileChooser();
		
	    typingArea = new JTextField(40);
	    typingArea.addKeyListener(this);

	    // Read-only area that shows only the instructions below; scanned text never appears here.
	    displayArea = new JTextArea();
	    displayArea.setEditable(false);

	    JScrollPane scrollPane = new JScrollPane(displayArea);	    
	    scrollPane.setPreferredSize(new Dimension(375, 125));
		
	    displayArea.setFont(new Font("sansserif", Font.BOLD, 20));
	    displayArea.setText("    <<Important info - Please read before use>>\n\n" +
	    					" - Please set your keyboard language to EN-US or US before using this application.\n" +
	    					" - When starting to scan QR code this window and the text field at the top MUST have focus\n" +
	    					"    and must continue to do so at all times while scanning.\n" +
	    					" - The buttons at the bottom allow you to save the scanned leads to excel(As a CSV file).\n" +
	    					" - All depending on your OS language and Excel installation it may use comma or semi colon as column separator.\n" +
	    					" - Try both buttons and find the one that macthes your language and/or Excel installation.");
	    
	    buttonPanel = new JPanel(); //use FlowLayout
	    buttonPanel.add(btnClear);
	    buttonPanel.add(btnSaveAsCSVSemiColon);
	    buttonPanel.add(btnSaveAsCSVComma);
	    buttonPanel.add(btnSaveAsTXT);
	    
	    getContentPane().add(typingArea, BorderLayout.PAGE_START);
	    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	    getContentPane().add(scrollPane, BorderLayout.CENTER);
	}

	public QRConverter(String name) {
		super(name);
	}

	@Override
	public void keyTyped(KeyEvent e) {
		int id = e.getID();

		// Key-typed events are the only ones routed to this method, so this check always passes;
		// each character is appended to the end of the buffer.
		if (id == KeyEvent.KEY_TYPED) {
			char c = e.getKeyChar();
			keyString += c;
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clearing both keeps the buffer in step with the field; otherwise old scans would be
		// written again on the next save.
		if(e.getSource() == btnClear){
			typingArea.setText("");
			keyString = "";
		} else if (e.getSource() == btnSaveAsCSVSemiColon) {
			 saveFile(convertFromVcard(keyString,";"), CSV);
		} else if (e.getSource() == btnSaveAsCSVComma) {
			 saveFile(convertFromVcard(keyString,","), CSV);
		} else if (e.getSource() == btnSaveAsTXT) {
			 // The TXT button writes the same comma-separated rows as the comma CSV button; only
			 // the suggested file name differs.
			 saveFile(convertFromVcard(keyString,","), TXT);
		}
		
		// Returns focus to the text field, because keystrokes typed elsewhere never reach
		// keyTyped.
		typingArea.requestFocusInWindow();
	}


	private void saveFile(String result, String filename) {
		// Pre-fills the chooser with the default name in its current directory; cancelling the
		// dialog writes nothing.
		fc.setSelectedFile(new File(filename));
		
		int returnVal = fc.showSaveDialog(QRConverter.this);
		
		if(returnVal == JFileChooser.APPROVE_OPTION){
			FileWriter fw;
			try {
				File file = fc.getSelectedFile();
				// Nothing is written unless the dialog is approved and any overwrite is confirmed.
				// IO errors are printed and shown to the user.
				if(outputFileIsValid(file)){
					// FileWriter replaces any existing contents rather than appending to them.
					fw = new FileWriter(file);
					fw.write(result);
					fw.flush();
					fw.close();
				}
				
			} catch (IOException e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(QRConverter.this, "The leads were not saved: " + e1.getMessage(),
						"Save failed", JOptionPane.ERROR_MESSAGE);
			}
		}
					
	}

	/**
	 * Returns true for a new file, and for an existing file only when the user picks Yes; No,
	 * Cancel or closing the dialog all give false.
	 */
	private boolean outputFileIsValid(File outputFile) {
		boolean fileIsValid = false;
		
		if(outputFile.exists()){
			int result = JOptionPane.showConfirmDialog(
					btnSaveAsCSVSemiColon.getParent(),
					"File exists, overwrite?",
					"File exists",
					JOptionPane.YES_NO_CANCEL_OPTION);
			
			switch (result){
			case JOptionPane.YES_OPTION:
				fileIsValid = true;
				break;
			default:
				fileIsValid = false;
				break;
			}
		}
		else{
			fileIsValid = true;
		}

		return fileIsValid;
	}

	private String convertFromVcard(String scannedString, String separator) {

		String name = "";
		String org = "";
		String title = "";
		String tel = "";
		String adr = "";
		String email = "";
		String note = "";
		// Four separators stand for the five empty address columns, e.g. ";;;;" when the separator
		// is ";".
		String detailed_address = separator + separator + separator + separator;
		String result = "";

		String[] elementsOfString = scannedString.split("\n");
		// The else-if chain is ordered, so if a line matches several patterns, the first one wins.
		for (String element : elementsOfString) {

			// Only a line that starts with "N:" is the name, so "FN:", "VERSION:" and "BEGIN:VCARD"
			// lines are not read as one.
			if (element.matches("(N:).*")) {
				if (!element.contains("VCARD")) {
					name = element.substring(2);
				}
			} else if (element.matches(".*(ORG:).*")) {
				// Each pattern matches anywhere in the line, but substring drops the property
				// name's length from the start, e.g. "ORG:Acme" gives "Acme".
				org = element.substring(4);
			} else if (element.matches(".*(TITLE:).*")) {
				title = element.substring(6);
			} else if (element.matches(".*(TEL:).*")) {
				tel = element.substring(4);
			} else if (element.matches(".*(ADR:).*")) {
				// Drops the first six characters. The limit -1 keeps trailing empty fields, so an
				// empty zip or country still gives all five fields.
				adr = element.substring(6);
				// Example: "ADR:;;Main St;Springfield;;12345;US" becomes "Main
				// St;Springfield;;12345;US" and splits into five fields; address2 (index 2) comes
				// before city (index 1) in the row.
				String[] address_details = adr.split(";", -1);
				String address1 = address_details[0];
				String address2 = address_details[2];
				String city = address_details[1];
				String zip = address_details[3];
				String country = address_details[4];
				detailed_address = quote(address1, separator) + separator + quote(address2, separator) + separator
						+ quote(city, separator) + separator + quote(zip, separator) + separator + quote(country, separator);
			} else if (element.matches(".*(EMAIL:).*")) {
				email = element.substring(6);
			} else if (element.matches(".*(NOTE:).*")) {
				note = element.substring(5);
			} else if (element.matches(".*(END:VCARD).*")) {

				// Every row has 11 columns (10 separators); without an address, detailed_address
				// holds only its four separators.
				result += quote(name, separator) + separator + quote(org, separator) + separator
						+ quote(title, separator) + separator + quote(tel, separator) + separator + detailed_address + separator
						+ quote(email, separator) + separator + quote(note, separator) + newline;

				// Resetting every field keeps one card's values from leaking into the next row.
				name = "";
				org = "";
				title = "";
				tel = "";
				adr = "";
				email = "";
				note = "";
				detailed_address = separator + separator + separator + separator;
			}

		}

		// Input with no END:VCARD line returns an empty string, so the saved file is empty.
		return result;

	}

	// A value that holds the separator or a quote is put in quotes, so it stays in one column.
	private String quote(String value, String separator) {
		// Example with ",": "Smith, John" becomes "\"Smith, John\"", and say "hi" becomes "\"say
		// \"\"hi\"\"\"" because inner quotes are doubled.
		if (value.contains(separator) || value.contains("\"")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

}
