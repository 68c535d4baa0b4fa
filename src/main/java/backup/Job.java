package backup;

import java.io.File;

/**
 * A job is one command: label, target path, filter and recursion flag. Only setRutaCompleta sets
 * tipoFiltro.
 */
public class Job {

    // Clase que define un 'trabajo' (un comando) que se ejecuta en el programa

    private static final int FILTRO_NO=0;
    private static final int FILTRO_EMPIEZA=1;
    private static final int FILTRO_TERMINA=2;
    private static final int FILTRO_ARCHIVO=3;
    private int tipoFiltro;

    private String etiqueta;
    private String target;
    private boolean recursivo;
    private String path;
    private String filtro;
    private String fichero;
    private boolean flagArchivo;
    private String cadenaFiltro;

    // Obtener si el objetivo es un fichero o un directorio
    public boolean getFlagArchivo(){
        return flagArchivo;
    }
    
    // Obtener ruta 
    public String getPath(){
        return path;
    }
    
    // Obtener filtro del directorio
    public String getFiltro(){
        return filtro;
    }
    
    // Obtener nombre del archivo
    public String getFichero(){
        return fichero;
    }
    
    // Obtener a qué etiqueta se refiere el trabajo
    public String getEtiqueta(){
        return etiqueta;
    }
    
    // Establecer la etiqueta
    public void setEtiqueta(String etiqueta){
        this.etiqueta = etiqueta;
    }
    
    // Obtener el objetivo del trabajo
    public String getTarget(){
        return target;
    }
    
    // Guardar el objetivo dividiéndolo en los elementos que lo componen
    public void setTarget(String target){
        // tipoFiltro is left unchanged here; for a new Job it is FILTRO_NO.
        this.target = target;
        File x = new File(target);
        // isFile checks the local disk and is false for a path that does not exist.
        flagArchivo = x.isFile();
        setFichero(x.getName());
        setPath(x.getParent() != null ? x.getParent() : "");

        // A leading or trailing * makes the last element the filter, and the previous path segment
        // becomes fichero.
        if (fichero.endsWith("*") || fichero.startsWith("*")){
            filtro = fichero;
            // Separar el último elemento del path
            int corte = path.lastIndexOf("\\")+1;
            setFichero(path.substring(corte));
            setPath(path.substring(0,corte));
            // Si no queda nombre, el path completo pasa a ser el fichero
            if (fichero.equals("")){
                setFichero(path);
                setPath("");
            }
        }else{
            // Sino lleva comodin será carpeta
            filtro="*.*";
            // Añadir la barra al final
            if (fichero.equals("")){ // Es la ruta completa
                setPath("");
                setFichero(target);
            }else if (!path.endsWith("\\")){
                setPath(path+"\\"); // añadir la última barra del directorio
            }
        }
    }
    
    // Imprimir el contenido del trabajo
    public void print(){
        if (etiqueta!=null && !etiqueta.equals(""))
            System.out.println("Etiqueta:"+etiqueta);
        
        if (target!=null)
            System.out.println("Target:"+target);
        
        if (fichero!=null && !fichero.equals(""))
            System.out.println("Fichero:"+fichero);

        if (path!=null && filtro!=null)
            System.out.println("Path:" + path + "\nfiltro:" + filtro);
        
        System.out.println("Recursivo:"+recursivo);
    
    }

    // Lo mismo que setTarget, pero se especifica el objetivo como ruta completa
    // cuyo último elemento puede ser un filtro (nombre.* o *.extension)
    public void setRutaCompleta(String target){
        int corte;

        // Guardar la cadena completa
        this.target = target;

        // Establecer la última ruta
        corte = target.lastIndexOf("\\");

        // Example: "\\datos\\*.txt" gives path "\\datos", fichero "*.txt", FILTRO_TERMINA and
        // filter "txt". A target with no backslash, or only a leading one, gets the root path
        // "\\".
        if (corte<0)
            path="\\";
        else
            path = target.substring(0, corte);

        if (path.equals(""))
            path="\\";

        // Directorio o archivo al final de la ruta
        fichero=target.substring(corte+1);

        // Ningún filtro
        filtro="";
        tipoFiltro=FILTRO_NO;
        cadenaFiltro="";

        // Analizar final para posibles filtros
        if (fichero.equals("")){
            // Es una ruta, por defecto ningún filtro
            flagArchivo=false;
            filtro="*.*";
            tipoFiltro=FILTRO_NO;
        }else if (fichero.endsWith(".*")){
            // Es una ruta con filtro de cadena
            filtro=fichero;
            fichero="";
            flagArchivo=false;
            tipoFiltro=FILTRO_EMPIEZA;
            // Example: "abc.*" gives the filter string "abc".
            cadenaFiltro=filtro.substring(0,filtro.length()-2);
        }else if (fichero.startsWith("*.")){
            // Es una ruta con filtro de extensión
            filtro=fichero;
            fichero="";
            flagArchivo=false;
            tipoFiltro=FILTRO_TERMINA;
            cadenaFiltro=filtro.substring(2);
        }else{
            // Es un archivo
            flagArchivo=true;
            filtro=fichero;
            tipoFiltro=FILTRO_ARCHIVO;
            cadenaFiltro=fichero;
        }
    
    }
    
    public boolean testFiltro(String nombre){
        
        int corte;
        String archivo, extension;

        switch (tipoFiltro){

            case FILTRO_NO:
                return true;
                
            case FILTRO_EMPIEZA:
                // The part before the last dot must equal the filter exactly. Example:
                // "abc.tar.gz" gives "abc.tar", which does not match "abc". A name with no dot
                // never matches.
                corte = nombre.lastIndexOf(".");
                if (corte<0) return false;
                archivo=nombre.substring(0,corte);
                return archivo.equals(cadenaFiltro);
                
            case FILTRO_TERMINA:
                // Only the text after the last dot is compared. Example: "a.tar.gz" gives "gz".
                corte = nombre.lastIndexOf(".");
                if (corte<0) return false;
                extension=nombre.substring(corte+1);
                return extension.equals(cadenaFiltro);
                
            case FILTRO_ARCHIVO:
                return nombre.equals(cadenaFiltro);

        }
        
        // Reached only for an unknown filter type.
        return false;
    }
    
    public boolean isRecursivo() {
        return recursivo;
    }

    public void setRecursivo(boolean recursivo) {
        this.recursivo = recursivo;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFichero(String fichero) {
        this.fichero = fichero;
    }
    
}
