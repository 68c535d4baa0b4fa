/*
 * Command-line entry point for a deduplicated backup archive. It splits quoted arguments, reads
 * the archive path, an optional numeric backup code, a command and up to two paths plus a -R flag,
 * and fills a Job. It then opens an ArchivoDeduplicadoAPI and runs CREATE, LIST, ADD, EXTRAER or
 * VIEWBACKUPS, closing the archive afterwards, and prints the elapsed time.
 */
package backup;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Main {

    public static void main(String[] args) throws FileNotFoundException, IOException, ADException, ParseException {
        try {
            if (args.length < 1) {
                // At least the archive path is required; it is always taken from position 0.
                throw new ADException(ADException.ADE_SINTAX, "");
            }
            Job trabajo = new Job();
            int posParam = 0;
            String ruta1 = "";
            String ruta2 = "";
            boolean flagRecursivo = true;
            long t1 = new Date().getTime();

            //si hay path entre comillas, las parto
            List<String> argumentos = new ArrayList<String>();
            // An argument holding a quote is split in two: the text before the quote gets a
            // trailing backslash, and any trimmed text after it becomes a separate argument. For
            // example, C:\data" D:\out becomes C:\data\ and D:\out.
            for (int i=0;i< args.length;i++){
                int c = args[i].indexOf('\"');
                if (c>=0){
                    String s = args[i].substring(c+1).trim();
                    argumentos.add(args[i].substring(0, c).trim()+"\\");
                    if (s.length()>0){
                        argumentos.add(s);
                    }
                } else {
                    argumentos.add(args[i].trim());
                }
            }
                    
            //1er parametro, codigo o comando
            String strCod = "";
            if (argumentos.size()>1){
                strCod=argumentos.get(1);
            }
            int codigo = 0;
            // A numeric second argument is the backup code and shifts every later position by one.
            // A digit string too large for an int makes Integer.valueOf throw.
            if (strCod.matches("[0-9]+")) {
                codigo = Integer.valueOf(argumentos.get(1));
                posParam = 1;
            }
            String comando = "";
            if (argumentos.size()>1+posParam){
                comando = argumentos.get(posParam+1);
            }
            // With only the archive path, or only the path and a code, the command defaults to
            // VIEWBACKUPS.
            if (comando.equals("")) comando = "VIEWBACKUPS";

            // With two paths and -R, the flag may come third or fourth after the command, and
            // either way it disables recursion. For example, arch.ad 3 EXTRAER src -R out.zip
            // gives ruta1=src and ruta2=out.zip.
            if (argumentos.size()>4+posParam) {
                if (argumentos.get(posParam+4).equalsIgnoreCase("-R")) {
                    ruta1 = argumentos.get(posParam+2);
                    ruta2 = argumentos.get(posParam+3);
                } else if (argumentos.get(posParam+3).equalsIgnoreCase("-R")) {
                    ruta1 = argumentos.get(posParam+2);
                    ruta2 = argumentos.get(posParam+4);
                } else {
                    throw new ADException(ADException.ADE_SINTAX, "");
                }
                flagRecursivo = false;
            } else if (argumentos.size()>3+posParam) {
                ruta1 = argumentos.get(posParam+2);
                if (argumentos.get(posParam+3).equalsIgnoreCase("-R")) {
                    flagRecursivo = false;
                } else {
                    ruta2 = argumentos.get(posParam+3);
                }
            } else if (argumentos.size()>2+posParam) {
                ruta1 = argumentos.get(posParam+2);
            }
            trabajo.setRecursivo(flagRecursivo);
            ArchivoDeduplicadoAPI ada;
            if (comando.equalsIgnoreCase("CREATE")) {
                // For CREATE the first path is the retention value, 15 by default. Non-numeric
                // text throws NumberFormatException.
                if (ruta1.equals("")) ruta1 = "15";
                int retencion = Integer.valueOf(ruta1);
                ada = new ArchivoDeduplicadoAPI(argumentos.get(0),1L, retencion);
                ada.close(true);
            } else if (comando.equalsIgnoreCase("LIST")) {
                ada = new ArchivoDeduplicadoAPI(argumentos.get(0));
                System.out.println("Comando: " + comando);
                ada.selectBackup(codigo);
                if (!ruta1.equals("")) {
                    trabajo.setRutaCompleta(ruta1);
                    trabajo.print();
                    ada.list(trabajo);
                } else {
                    ada.list();
                }
                ada.close(false);
            } else if (comando.equalsIgnoreCase("ADD")) {
                if (ruta1.equals("")) {throw new ADException(ADException.ADE_SINTAX, "");}
                ada = new ArchivoDeduplicadoAPI(argumentos.get(0));
                System.out.println("Comando: " + comando);
                if (ada.isCaducado()) {
                    // An expired archive is archived before the new backup is started.
                    ada.doArchivado(false);
                }
                // Given a single path, that path is backed up and the label becomes a backslash.
                if (ruta2.equals("")) {
                    ruta2 = ruta1;
                    ruta1 = "\\";
                }
                trabajo.setEtiqueta(ruta1);
                trabajo.setRutaCompleta(ruta2);
                // When the job reports its archive flag, recursion is switched off even if -R was
                // absent.
                if (trabajo.getFlagArchivo()) {trabajo.setRecursivo(false);}
                ada.newBackup();
                // A path ending in .jobs is handed to doJobs instead of being run as a single job.
                if (ruta2.endsWith(".jobs")) {
                    System.out.println("ADD jobs:"+ruta2);
                    ada.doJobs(ruta2);
                } else {
                    trabajo.print();
                    ada.doJob(trabajo);
                }
                ada.cerrarBackup();
            } else if (comando.equalsIgnoreCase("EXTRAER")) {
                ada = new ArchivoDeduplicadoAPI(argumentos.get(0));
                System.out.println("Comando: " + comando);
                ada.selectBackup(codigo);
                trabajo.setRutaCompleta(ruta1);
                trabajo.print();
                // A .zip destination is written as a ZIP file; any other value goes to extraer.
                if (ruta2.endsWith(".zip")) {
                    ada.extraerToZIP(trabajo, ruta2);
                } else {
                    ada.extraer(trabajo, ruta2);
                }
                ada.close(false);
            } else if (comando.equalsIgnoreCase("VIEWBACKUPS")) {
                System.out.println("Comando: " + comando);
                ada = new ArchivoDeduplicadoAPI(argumentos.get(0));
                ada.close(false);
            } else {
                throw new ADException(ADException.ADE_SINTAX, "");
            }
            long t2 = new Date().getTime();
            // Integer division truncates, so 1999 ms prints as 1 second.
            System.out.println("Tiempo de proceso: "+((t2-t1)/1000)+" segundos");
        } catch (Exception e) {
            System.out.println("ERROR: " + e.getMessage());
            throw e; //traza y estado de salida de error
        }
    }

}
