/*
 * Holds one file's name, source path, block descriptor, descriptor position and modification time
 * as plain mutable state, filled in through the constructors and setters.
 */
package backup;

public class Archivo {
    
    private String nombre;
    private DescBloquesArchivo descBloques;
    private String path; //Donde se encuentra el fichero
    private long ptr; //direccion de descBloques en AD
    /**
     * Modification time stored as a long; it stays zero until setLastMod is called.
     */
    private long lastMod;
    
    /**
     * Starts with an empty name and path and no block descriptor; ptr and lastMod keep Java's
     * default of zero.
     */
    public Archivo()
    {
        nombre = "";
        setDescBloques(null);
        path = "";
    }
    
    public Archivo(String nombre)
    {
        this.nombre = nombre;
        setDescBloques(null);
        path = "";
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public DescBloquesArchivo getDescBloques() {
        return descBloques;
    }

    /**
     * Stores the reference as given; null is accepted, and both constructors set it.
     */
    public void setDescBloques(DescBloquesArchivo descBloques) {
        this.descBloques = descBloques;
    }

    public long getPtr() {
        return ptr;
    }

    public void setPtr(long ptr) {
        this.ptr = ptr;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLastMod() {
        return lastMod;
    }

    public void setLastMod(long lastMod) {
        this.lastMod = lastMod;
    }
    
    
    
}
