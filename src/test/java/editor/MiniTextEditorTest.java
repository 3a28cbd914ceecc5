package editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Needs a display: run it under xvfb-run where there is none.
class MiniTextEditorTest {

    @Test
    void assemblesAnOpenedFileFromTheMenu( @TempDir Path dir ) throws Exception {
        Path source = dir.resolve("prog.asm");
        Files.writeString(source, "SECTION BSS data.b x\nSECTION DATA data.b y 7\nSECTION CODE\nSTART: push x\n");
        MiniTextEditor[] editor = new MiniTextEditor[1];
        SwingUtilities.invokeAndWait(() -> {
            editor[0] = new MiniTextEditor();
            editor[0].open(source.toFile());
            MiniTextEditor.frame.getJMenuBar().getMenu(1).getItem(0).doClick();
        });
        assertTrue(editor[0].listing.getText().contains("0+1\t0\t00\t// Push 0 (0x0)\n1+0\t1\tE1\t// Operand 1-byte Load.\n"),
                   editor[0].listing.getText());
        try( DataInputStream in = new DataInputStream(new FileInputStream(dir.resolve("prog.obj").toFile())) ) {
            assertEquals(0x00425353, in.readInt());
            assertEquals(4, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(0x44415441, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(7, in.readByte());
            assertEquals(0x434f4445, in.readInt());
            assertEquals(2, in.readInt());
            assertEquals(0x00E1, in.readShort());
        }
        SwingUtilities.invokeAndWait(() -> MiniTextEditor.frame.dispose());
    }
}
