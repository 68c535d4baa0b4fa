/*
 * Runs backup jobs, extraction, ZIP export and listings as commands on top of the inherited
 * archive engine. doJobs reads a job file line by line, splits each line with tokeniza and runs
 * the resulting Job through doJob. Extraction, ZIP export and listing first reset the shared
 * current-directory pointer to the root and then descend to the job's path. Each call therefore
 * starts from the tree root, whatever ran before.
 */
package backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

public class ArchivoDeduplicadoAPI extends ArchivoDeduplicado{
    
    
    public ArchivoDeduplicadoAPI(String fichero) throws FileNotFoundException, IOException, ParseException, ADException {
        super(fichero);
    }
    
    /**
     * Passes the first backup code and the retention period to the superclass constructor.
     */
    public ArchivoDeduplicadoAPI(String fichero, long codInicial, int retencion) throws FileNotFoundException, IOException, ParseException {
        super(fichero, codInicial, retencion);
    }
    
    // Seleccionar el backup
    // Solo se selecciona uno
    public void selectBackup(int code) throws IOException, ADException{
        loadBackup(code);
        System.out.println("Seleccionado backup de fecha:" + this.getStrFechaBackup());
    }
    
    // Crear un backup nuevo
    public void newBackup() throws IOException{
        this.createBackup();
    }
    
    // Cerrar el backup de cara a escritura
    public void cerrarBackup() throws IOException{
        this.closeBackup();
    }
    
    
    /**
     * The job's file flag, path and file name must already be set by setRutaCompleta or setTarget.
     * A directory job goes to addDirectorio, and a file job is checked on disk first.
     */
    public void doJob(Job trabajo) throws FileNotFoundException, IOException, ADException{
        
        Archivo arch;
        
        // Without this reset, the label directory would be created inside whatever the previous
        // job left as current, not at the top of the tree.
        directorioActual = this.directorio;
        
        createDir(trabajo.getEtiqueta());
            
        if (!trabajo.getFlagArchivo())
            addDirectorio(trabajo);
        else {
            arch = new Archivo(trabajo.getFichero());
            arch.setPath(trabajo.getPath());
            // For C:\data\a.txt, setRutaCompleta gave path C:\data and name a.txt, so this
            // rebuilds C:\data\a.txt. A missing file raises ADE_CDDIR before anything is added.
            File fich = rutaToFile(trabajo.getPath() + "\\" + trabajo.getFichero());
            if (!fich.exists())
                throw new ADException(ADException.ADE_CDDIR, trabajo.getPath()+"\\"+trabajo.getFichero());
            else
                procesaAddFichero(arch);
        }
        
    }
    
    // Tokeniza una cadena respetando las parte que están entre comillas
    // A1 A2 "A3 -sub2" A4
    //  -> Array de tokens: "A1"  "A2"  "A3 -sub2"  "A4"
    public String[] tokeniza(String cad){
        String token;
        ArrayList<String> tokens = new ArrayList<>();
        int in=0;
        int l;
        char c;
        
        for (l=0; l<cad.length();l++){
            c=cad.charAt(l);
            if (c=='\"' && l>in){
                token=cad.substring(in+1,l);
                if (!token.trim().equals(""))
                        tokens.add(token);
                in=l+1;
            }
            if (c==' ' && cad.charAt(in)!='\"'){
                token=cad.substring(in,l);
                if (!token.trim().equals(""))
                    tokens.add(token);
                in=l+1;
            }

        }
        // Adds the last token, which no space or quote closed (A4 in the example). An empty input
        // leaves in and l at 0 and gives an empty array.
        if (in<l){
            tokens.add(cad.substring(in,l));
        }
      
        return tokens.toArray(new String[0]);
    
    }

    // trabajos
    // fichero contiene una lista de "trabajos" para ejecutar sobre el backup
    // cada "trabajo" se compone de ETIQUETA y RUTACOMPLETA
    public void doJobs(String fichero) throws FileNotFoundException, IOException, ADException{
        
        FileReader fr = null;
        BufferedReader br = null;
        String linea;

        String tokens[];
        Job trabajo;

        fr = new FileReader(rutaToFile(fichero));
        br = new BufferedReader(fr);
        
        while ((linea=br.readLine())!=null){
            tokens = tokeniza(linea);
            if (tokens.length < 2) continue; //línea vacía o sin ruta
            trabajo = new Job();
            
            // Etiqueta del trabajo
            trabajo.setEtiqueta(tokens[0]);
                
            // Ruta completa
            trabajo.setRutaCompleta(tokens[1]);
            
            // Recursividad
            if (tokens.length>2 && tokens[2].equals("-R"))
                trabajo.setRecursivo(false);
            else
                trabajo.setRecursivo(true);
            
            // Each job is printed before it runs. A job that throws ends the loop, so later lines
            // are not processed.
            trabajo.print();
            System.out.println("------------------");
            doJob(trabajo);
        }
    
        br.close();
        
        if (null != fr) {
            fr.close();
        }
        
    }

    // Extraer un directorio/fichero
    public void extraer(Job trabajo, String destino) throws FileNotFoundException, IOException, ADException{
        
        Archivo arch;

        directorioActual = this.directorio;
        cdDir(trabajo.getPath());
        

        if (!trabajo.getFlagArchivo()){
            extraerDirectorio(trabajo, destino);
        }
        else{
            arch = loadArchivo(trabajo.getFichero());
            extraerFichero(arch, destino);
        }

    }

    // Extraer un diectorio a un ZIP
    public void extraerToZIP(Job trabajo, String destino) throws FileNotFoundException, IOException, ADException{
        
        // Only directory jobs can be zipped. A job whose last path element names a file is
        // rejected with ADE_SINTAX.
        if (trabajo.getFlagArchivo())
            throw new ADException(ADException.ADE_SINTAX, trabajo.getFichero());

        directorioActual = this.directorio;
        cdDir(trabajo.getPath());

        ZipOutputStream fichOut = new ZipOutputStream(new FileOutputStream(rutaToFile(destino)));

        extraerDirectorioToZIP(trabajo, "", fichOut);

        // Closing the stream writes the ZIP central directory; without it the output is not a
        // readable archive.
        fichOut.close();

    }
    
    // Listar un directorio
    public void list(Job trabajo) throws ADException{
        directorioActual = this.directorio;
        cdDir(trabajo.getPath());
        printDirActual(trabajo);
    }
    
    // Listar un directorio
    public void list() throws ADException{
        directorioActual = this.directorio;
        printDirActual();
    }
    
}
