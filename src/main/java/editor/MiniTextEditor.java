/*
 * Runs a Swing window with an editable source area above a read-only listing area. Its menu loads
 * and saves the source through one shared file chooser, and it can assemble the source. The
 * current file, null for an untitled buffer, decides whether Save writes directly or first asks
 * for a path. Assembling always saves first, then feeds the text to the MackASM parser with a new
 * Mack, shows the generated listing and writes an object file next to the source.
 */
package editor;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import parser.MackASM;
import parser.ParseException;

/**
 * A small text editor for Mack assembly source that assembles what it holds: the listing goes to
 * the lower area and the object file beside the source.
 */
public class MiniTextEditor {

    /**
     * Static so a test can reach the window; each new editor replaces it, so only the latest
     * instance's frame is held here.
     */
    static JFrame frame;

    JTextArea source  = new JTextArea(25, 80);
    JTextArea listing = new JTextArea(15, 80);
    /**
     * Null means untitled; only setFile changes it, which keeps the window title in step with it.
     */
    private File file = null;
    /**
     * One chooser serves both Open and Save As and starts in the working directory, so each dialog
     * opens where the previous one left off.
     */
    private JFileChooser chooser = new JFileChooser(".");


    /**
     * Builds Swing components, so it must run on the event thread, as main and the editor test
     * both arrange.
     */
    MiniTextEditor() {
        frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Font mono = new Font(Font.MONOSPACED, Font.PLAIN, 13);
        source.setFont(mono);
        listing.setFont(mono);
        listing.setEditable(false);
        frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(source), new JScrollPane(listing)));

        JMenuBar bar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        addItem(fileMenu, "New", e -> newFile());
        addItem(fileMenu, "Open...", e -> {
            // A cancelled dialog leaves the current buffer and file untouched.
            if( chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION )
                open(chooser.getSelectedFile());
        });
        addItem(fileMenu, "Save", e -> save());
        addItem(fileMenu, "Save As...", e -> saveAs());
        addItem(fileMenu, "Exit", e -> System.exit(0));
        bar.add(fileMenu);
        JMenu assembleMenu = new JMenu("Assemble");
        addItem(assembleMenu, "Assemble", e -> assemble());
        bar.add(assembleMenu);
        frame.setJMenuBar(bar);

        // Clears both areas and sets the untitled title before the frame is sized and shown.
        newFile();
        frame.pack();
        frame.setVisible(true);
    }


    private void addItem( JMenu menu, String name, ActionListener action ) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(action);
        menu.add(item);
    }


    private void setFile( File f ) {
        file = f;
        frame.setTitle("MiniTextEditor - " + ((f == null) ? "untitled" : f.getName()));
    }


    void newFile() {
        source.setText("");
        listing.setText("");
        setFile(null);
    }


    void open( File f ) {
        try {
            // The whole file is read as one string before anything changes, so on a read failure
            // the text and current file stay as they were.
            source.setText(Files.readString(f.toPath()));
            source.setCaretPosition(0);
            setFile(f);
        } catch( IOException e ) {
            JOptionPane.showMessageDialog(frame, "File read error: " + f.getName());
        }
    }


    // Returns false when the source was not saved: Save As was cancelled or the write failed.
    boolean save() {
        // An untitled buffer goes through saveAs, which sets the file and calls back here, now
        // with a file, to do the write.
        if( file == null )
            return saveAs();
        try {
            Files.writeString(file.toPath(), source.getText());
            return true;
        } catch( IOException e ) {
            JOptionPane.showMessageDialog(frame, "File write error: " + file.getName());
            return false;
        }
    }


    boolean saveAs() {
        if( chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION )
            return false;
        // The file is set before the write, so a failed write still leaves the buffer titled with
        // the newly chosen name.
        setFile(chooser.getSelectedFile());
        return save();
    }


    /**
     * Saves the source, assembles it and writes the object file beside it with the extension
     * ".obj". On an error the listing shows the code generated up to it and no file is written.
     */
    void assemble() {
        // A successful save guarantees that file is non-null, which the object-file path below
        // relies on; a cancel or a write error stops the assembly.
        if( !save() )
            return;
        // A new Mack for each run holds only this run's generated code and listing.
        Mack mack = new Mack();
        try {
            new MackASM(new StringReader(source.getText()), mack).Program();
        } catch( ParseException | Error e ) {
            listing.setText(mack.objCode.toString());
            JOptionPane.showMessageDialog(frame, e.getMessage());
            return;
        }
        listing.setText(mack.objCode.toString());
        mack.dump();
        String name = file.getName();
        // Only a dot after the first character counts as an extension: prog.asm becomes prog.obj,
        // .asm with its dot at 0 becomes .asm.obj, and a name with no dot simply gets .obj
        // appended.
        int dot = name.lastIndexOf('.');
        mack.write(new File(file.getParentFile(), ((dot > 0) ? name.substring(0, dot) : name) + ".obj"));
    }


    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new MiniTextEditor());
    }

}
