/*
 * Tests the backup program by calling Main.main with the same string arguments a user would type,
 * capturing what it prints, and checking listings, extracted files and error messages. Before each
 * test, preparar builds a small data tree in a fresh temporary directory and fixes the AD path
 * without creating the file. The helpers turn paths into the program's backslash syntax, capture
 * output, and either forbid "ERROR" in it or expect an exception. Most tests run CREATE, then ADD,
 * then LIST or EXTRAER, and compare the results. One test drives ArchivoDeduplicadoAPI directly in
 * the order newBackup, doJob, cerrarBackup for each backup, then close(true).
 */
package backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Pruebas de los comandos, llamando a Main.main como lo haría el usuario
public class MainTest {

    /**
     * JUnit injects a new temporary directory for each test, so every test starts with an empty
     * tree and no AD file.
     */
    @TempDir
    Path tmp;

    /**
     * The AD path is kept as a plain string because the program takes it as its first argument.
     */
    String ad;
    Path datos;

    // Carpeta datos con a.txt, c.log y sub/b.txt, y un AD vacío
    @BeforeEach
    void preparar() throws Exception {
        datos = tmp.resolve("datos");
        Files.createDirectories(datos.resolve("sub"));
        Files.writeString(datos.resolve("a.txt"), "hola");
        Files.writeString(datos.resolve("c.log"), "log");
        Files.writeString(datos.resolve("sub").resolve("b.txt"), "adios");
        // Only the path is computed here: each test runs CREATE itself, and erroresLanzanExcepcion
        // depends on the file not existing yet.
        ad = tmp.resolve("x.ad").toString();
    }

    // Ruta con la sintaxis del programa: separador '\'
    static String ruta(Path p) {
        // On Windows this changes nothing; on Unix it turns /tmp/x/datos into \tmp\x\datos.
        return p.toString().replace(File.separatorChar, '\\');
    }

    // Ejecuta el programa y devuelve lo que imprime
    static String backup(String... args) throws Exception {
        // The finally block restores the original stream even when main throws, so later tests and
        // JUnit do not keep writing into this buffer.
        PrintStream salida = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            Main.main(args);
        } finally {
            System.setOut(salida);
        }
        // Decoded with the same UTF-8 charset the PrintStream used to encode.
        return buf.toString("UTF-8");
    }

    /**
     * If the output contains "ERROR" the test fails with the whole output as its message;
     * otherwise the output is returned for further checks.
     */
    static String sinError(String... args) throws Exception {
        String s = backup(args);
        assertFalse(s.contains("ERROR"), s);
        return s;
    }

    // Ejecuta el programa esperando un error, que debe lanzar; devuelve su mensaje
    static String conError(String... args) {
        // Any Exception subtype satisfies the assertion, and a run that returns normally fails it.
        return assertThrows(Exception.class, () -> backup(args)).getMessage();
    }

    static boolean tieneCodigo(String s, int codigo) {
        // Multiline mode anchors at each line start, so code 1 matches "   1   Fecha:" but not "
        // 12  Fecha:".
        return Pattern.compile("(?m)^\\s+" + codigo + "\\s+Fecha:").matcher(s).find();
    }

    /**
     * CREATE without a number gives 15 days. A second CREATE with 30 on the same path replaces
     * that value, as VIEWBACKUPS then shows.
     */
    @Test
    void createConYSinDias() throws Exception {
        sinError(ad, "CREATE");
        String s = sinError(ad);
        assertTrue(s.contains("Periodo de Retencion:15 dias"), s);
        assertTrue(s.contains("Backups:\n====="), s);
        sinError(ad, "CREATE", "30");
        assertTrue(sinError(ad, "VIEWBACKUPS").contains("Periodo de Retencion:30 dias"));
    }

    @Test
    void viewBackupsListaLosCodigos() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        sinError(ad, "ADD", "uno", ruta(datos) + "\\a.txt");
        // Each ADD creates one backup, so two ADDs give codes 1 and 2 and neither 0 nor 3. Both
        // the AD alone and VIEWBACKUPS list them.
        for (String s : new String[]{sinError(ad), sinError(ad, "VIEWBACKUPS")}) {
            assertTrue(tieneCodigo(s, 1) && tieneCodigo(s, 2), s);
            assertFalse(tieneCodigo(s, 0) || tieneCodigo(s, 3), s);
        }
        // el primero se elige por su código, sin código el último
        assertTrue(sinError(ad, "1", "LIST").contains("[DIRE] \\docs\n"));
        assertTrue(sinError(ad, "2", "LIST").contains("[ARCH] \\uno\\a.txt"));
        assertTrue(sinError(ad, "LIST").contains("[ARCH] \\uno\\a.txt"));
    }

    @Test
    void addDirectorioConSubdirectorio() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        String s = sinError(ad, "LIST");
        for (String f : new String[]{"\\docs\\a.txt", "\\docs\\c.log", "\\docs\\sub\\b.txt"}) {
            assertTrue(s.contains("[ARCH] " + f + "\n"), s);
        }
        assertTrue(s.contains("[DIRE] \\docs\\sub\n"), s);

        // dos backups en una misma sesión: el segundo no pisa el directorio del primero
        ArchivoDeduplicadoAPI ada = new ArchivoDeduplicadoAPI(ad);
        for (String etiqueta : new String[]{"uno", "dos"}) {
            Job trabajo = new Job();
            trabajo.setEtiqueta(etiqueta);
            trabajo.setRutaCompleta(ruta(datos) + "\\");
            ada.newBackup();
            ada.doJob(trabajo);
            ada.cerrarBackup();
        }
        ada.close(true);
        assertTrue(sinError(ad, "2", "LIST").contains("[ARCH] \\uno\\a.txt"));
    }

    @Test
    void addFichero() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "uno", ruta(datos) + "\\a.txt");
        String s = sinError(ad, "LIST");
        assertTrue(s.contains("[ARCH] \\uno\\a.txt"), s);
        // Splitting on "[ARCH]" gives one more piece than there are matches, so length - 1 counts
        // the file lines, which must be exactly one.
        assertEquals(1, s.split("\\[ARCH\\]").length - 1, s);
    }

    @Test
    void addDirectorioFiltrado() throws Exception {
        Files.writeString(datos.resolve("a.log"), "otro");
        sinError(ad, "CREATE");
        // With "*.txt" and -R, only .txt files at the top level are kept, so c.log, a.log and the
        // sub tree stay out.
        sinError(ad, "ADD", "ext", ruta(datos) + "\\*.txt", "-R");
        String s = sinError(ad, "LIST");
        assertTrue(s.contains("[ARCH] \\ext\\a.txt"), s);
        assertFalse(s.contains(".log") || s.contains("sub"), s);
        // filtro por nombre, con subdirectorios
        sinError(ad, "ADD", "nom", ruta(datos) + "\\a.*");
        s = sinError(ad, "LIST");
        assertTrue(s.contains("[ARCH] \\nom\\a.txt") && s.contains("[ARCH] \\nom\\a.log"), s);
        assertFalse(s.contains("c.log") || s.contains("b.txt"), s);
    }

    @Test
    void addFicheroModificadoPorBloques() throws Exception {
        Path f = datos.resolve("grande.bin");
        byte[] viejo = new byte[2000000];
        // The fixed seed 7 makes the 2,000,000 bytes the same on every run.
        new Random(7).nextBytes(viejo);
        Files.write(f, viejo);
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "g", ruta(datos) + "\\");
        long tam1 = new File(ad).length();

        byte[] nuevo = viejo.clone();
        // Two single-bit changes, one near the start and one at offset 1,500,000, so the changed
        // blocks are far apart.
        nuevo[1000] ^= 1;
        nuevo[1500000] ^= 1;
        Files.write(f, nuevo);
        // The modification time moves 10 seconds later so that ADD sees the file as changed.
        f.toFile().setLastModified(f.toFile().lastModified() + 10000);
        assertTrue(sinError(ad, "ADD", "g", ruta(datos) + "\\").contains("Actualizando"));
        // Growth must stay below 2,000,000 / 20 = 100,000 bytes, so only the changed blocks are
        // stored again.
        assertTrue(new File(ad).length() - tam1 < viejo.length / 20);

        // Backup 1 must return the old bytes and backup 2 the new ones.
        for (int codigo = 1; codigo <= 2; codigo++) {
            Path out = Files.createDirectory(tmp.resolve("out" + codigo));
            sinError(ad, "" + codigo, "EXTRAER", "\\g\\grande.bin", ruta(out) + "\\");
            assertArrayEquals(codigo == 1 ? viejo : nuevo, Files.readAllBytes(out.resolve("grande.bin")));
        }
    }

    @Test
    void addSinCambiosMasCortoYBorrado() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        long tam1 = new File(ad).length();
        String s = sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        assertFalse(s.contains("Incorporando") || s.contains("Actualizando"), s);
        // A repeated ADD with nothing changed prints neither message and adds less than 200 bytes.
        assertTrue(new File(ad).length() - tam1 < 200);

        // fichero más corto: se vuelve a incorporar; fichero borrado: desaparece
        Files.writeString(datos.resolve("a.txt"), "ho");
        // "ho" is shorter than "hola", and the modification time is set 10 seconds ahead so the
        // change is noticed.
        datos.resolve("a.txt").toFile().setLastModified(System.currentTimeMillis() + 10000);
        Files.delete(datos.resolve("c.log"));
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        assertFalse(sinError(ad, "LIST").contains("c.log"));
        Path out = Files.createDirectory(tmp.resolve("out"));
        sinError(ad, "EXTRAER", "\\docs\\a.txt", ruta(out) + "\\");
        assertEquals("ho", Files.readString(out.resolve("a.txt")));
        // The deleted c.log is still present in backup 1.
        assertTrue(sinError(ad, "1", "LIST").contains("c.log"));
    }

    @Test
    void addJobs() throws Exception {
        Path jobs = tmp.resolve("lista.jobs");
        // There is one job per line: a label, a path and an optional -R. A quoted path and a blank
        // line are both accepted.
        Files.writeString(jobs, "uno \"" + ruta(datos.resolve("sub")) + "\\\"\n"
                + "\n"
                + "dos " + ruta(datos) + "\\ -R\n");
        sinError(ad, "CREATE");
        sinError(ad, "ADD", ruta(jobs));
        String s = sinError(ad, "LIST");
        assertTrue(s.contains("[ARCH] \\uno\\b.txt") && s.contains("[ARCH] \\dos\\a.txt"), s);
        assertFalse(s.contains("\\dos\\sub"), s);
    }

    // Fecha de creación del AD cinco días atrás
    void caducar() throws Exception {
        // The 8 bytes at offset 12 are overwritten in place with the current time minus 5 × 24 ×
        // 3600 × 1000 = 432,000,000 ms. The 5L keeps the product in long arithmetic.
        try (RandomAccessFile r = new RandomAccessFile(ad, "rw")) {
            r.seek(12);
            r.writeLong(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        }
    }

    @Test
    void addArchivaUnAdCaducado() throws Exception {
        // A one-day retention makes an AD that is five days old count as expired.
        sinError(ad, "CREATE", "1");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        caducar();
        assertTrue(sinError(ad).contains("Caducado:[true]"));
        sinError(ad, "ADD", "uno", ruta(datos) + "\\a.txt");

        String bak = tmp.resolve("x.bak.ad").toString();
        String s = sinError(bak, "1", "LIST");
        assertTrue(s.contains("[ARCH] \\docs\\sub\\b.txt"), s);
        s = sinError(ad, "1", "LIST");
        assertTrue(s.contains("Caducado:[false]") && s.contains("[ARCH] \\uno\\a.txt"), s);
        assertFalse(s.contains("docs") || tieneCodigo(s, 2), s);

        // caducado otra vez, con el .bak.ad ya existente: error, sin perder ninguno de los dos
        caducar();
        // When it expires again and x.bak.ad already exists, ADD throws with the absolute .bak
        // path, and both files keep their contents.
        assertEquals("No se puede archivar en " + new File(bak).getAbsolutePath(), conError(ad, "ADD", "dos", ruta(datos) + "\\a.txt"));
        assertTrue(sinError(bak, "1", "LIST").contains("[ARCH] \\docs\\sub\\b.txt"));
        assertTrue(sinError(ad, "1", "LIST").contains("[ARCH] \\uno\\a.txt"));
    }

    @Test
    void listConFiltro() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        String s = sinError(ad, "LIST", "\\docs\\*.txt");
        // Filtered listings print paths without the leading backslash. "*.txt" also matches
        // sub\b.txt, and the error message drops the backslashes.
        assertTrue(s.contains("[ARCH] docs\\a.txt") && s.contains("[ARCH] docs\\sub\\b.txt"), s);
        assertFalse(s.contains("c.log"), s);
        assertEquals("No puedo encontrar la ruta: nada", conError(ad, "LIST", "\\nada\\"));
    }

    @Test
    void extraerDirectorioFicheroYZip() throws Exception {
        sinError(ad, "CREATE");
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        Path out = Files.createDirectory(tmp.resolve("out"));
        // This longer existing a.txt checks that extraction replaces the whole file rather than
        // overwriting only its first bytes.
        Files.writeString(out.resolve("a.txt"), "un contenido anterior más largo");
        sinError(ad, "EXTRAER", "\\docs\\", ruta(out) + "\\");
        assertEquals("hola", Files.readString(out.resolve("a.txt")));
        assertEquals("log", Files.readString(out.resolve("c.log")));
        assertEquals("adios", Files.readString(out.resolve("sub").resolve("b.txt")));

        Path uno = Files.createDirectory(tmp.resolve("uno"));
        sinError(ad, "EXTRAER", "\\docs\\sub\\b.txt", ruta(uno) + "\\");
        // Extracting a single file writes only that file into the folder.
        assertEquals(1, uno.toFile().list().length);
        assertEquals("adios", Files.readString(uno.resolve("b.txt")));

        Path zip = tmp.resolve("d.zip");
        // With d.zip as the destination, the output is a zip whose entry names are relative to
        // \docs\ and use '/'.
        sinError(ad, "EXTRAER", "\\docs\\", ruta(zip));
        Map<String, String> entradas = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                entradas.put(e.getName(), new String(z.readAllBytes(), "UTF-8"));
            }
        }
        assertEquals(Map.of("a.txt", "hola", "c.log", "log", "sub/b.txt", "adios"), entradas);
    }

    @Test
    void erroresLanzanExcepcion() throws Exception {
        // The checks run in stages: no arguments, an AD that does not exist yet, an empty AD, an
        // unknown code, an unknown command, and a source path that does not exist.
        assertEquals("Sintaxis del comando incorrecta", conError());
        assertEquals("Fichero AD no accesible:" + ad, conError(ad));
        sinError(ad, "CREATE");
        assertEquals("El fichero no contiene ningun backup", conError(ad, "LIST"));
        sinError(ad, "ADD", "docs", ruta(datos) + "\\");
        assertEquals("Codigo de backup incorrecto: 5", conError(ad, "5", "LIST"));
        assertEquals("Sintaxis del comando incorrecta", conError(ad, "BORRAR"));
        assertTrue(conError(ad, "ADD", "x", ruta(tmp) + "\\no\\").startsWith("No puedo encontrar la ruta:"));
    }
}
