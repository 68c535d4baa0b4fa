/*
 * Keeps the archive's directory tree in memory and stores it in the archive file; folders and
 * files are both nodes, told apart by tipo. Each level is a table of typed entries. An entry's
 * pointer is the offset of a subfolder's own table, or for a file the value given at creation.
 * Nodes loaded by read start as missing, and purge drops those still unmarked.
 */
package backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

// Clase que define el árbol de directorios (estructura de directorios de los archivos de deduplicado)
// Tipos de nodo: directorio y archivo

public class Directorio {

    static final int TIPO_DIR = 0;
    static final int TIPO_ARCH = 1;
    
    private String nombre;
    private long ptr;
    private int tipo;
    private long lastMod;
    private List<Directorio> contenido = new ArrayList<>();
    /**
     * True for nodes made in memory. Nodes created by read start false until something marks them
     * again.
     */
    private boolean existe;

    /**
     * Leaves tipo at its default 0, so the node is a folder until setTipo changes it.
     */
    public Directorio(){
        ptr = 0;
        nombre = "";
        existe = true;
    }

    public Directorio(String nombre){
        tipo = TIPO_DIR;
        ptr = 0;
        this.nombre = nombre;
        existe = true;
    }


    public String getNombre() { return nombre; }

    public void setNombre(String nombre) { this.nombre = nombre; }

    public long getPtr() { return ptr; }

    public void setPtr(long ptr) { this.ptr = ptr; }

    public int getTipo() { return tipo; }

    public void setTipo(int tipo) { this.tipo = tipo; }

    public List<Directorio> getContenido() { return contenido; }

    public void setContenido(List<Directorio> contenido) { this.contenido = contenido; }

    // Obtener directorio
    // Es similar a findNodo, pero comprobando que el nodo sea directorio
    // si es archivo devolverá null
    public Directorio getDirectorio(String path){

        Directorio nodo;
        nodo = findNodo(path);
        if (nodo == null) return null;
        if (nodo.getTipo()==Directorio.TIPO_DIR)
            return nodo;
        else
            return null;
    
    }

    // Añadir directorio al árbol
    public Directorio mkdir(String nombre){
        Directorio nuevo = new Directorio(nombre);
        contenido.add(nuevo);
        return nuevo;
    }

    // Acceder a un directorio
    // Es necesario que el directorio exista sino se devuelve null
    public Directorio cd(String nombre){

        Directorio nodo;

        String[] dirs;

        // Splits on single backslashes, and every part must name a child folder. So a\b fails if a
        // is a file or b is missing.
        dirs = nombre.split("\\\\");

        nodo = this;
        for(int i=0; i<dirs.length; i++){
            nodo = nodo.getDirectorio(dirs[i]);
            if (nodo==null) return null;
        }

        return nodo;

    }

    // Añadir fichero al árbol
    public Directorio create(String fichero, long lastMod, long ptr){
        Directorio nuevo = new Directorio();
        nuevo.setNombre(fichero);
        nuevo.setTipo(TIPO_ARCH);
        nuevo.setPtr(ptr);
        nuevo.setLastMod(lastMod);
        contenido.add(nuevo);
        return nuevo;
    }
    
    // Borrar un fichero del árbol
    public void delete(Directorio nodo){
        // Directorio does not override equals, so only this exact node object is removed.
        contenido.remove(nodo);
    }

    
    // Muestra el árbol a partir del directorio actual
    public void print(String padre){
        if (tipo==TIPO_ARCH)
            System.out.println("[ARCH] " + padre + nombre);
        else{
            System.out.println("[DIRE] " + padre + nombre);
            for (int i=0;i<contenido.size();i++){
                contenido.get(i).print(padre + nombre + "\\");
            }
        }
    }

    public void print(String padre, Job trabajo){

        // es archivo
        if (tipo == TIPO_ARCH){
            if (trabajo.testFiltro(nombre))
            System.out.println("[ARCH] " + padre + nombre);
        }
        else{// es directorio
                // A folder that fails the filter is not printed, but its children are still
                // visited when the job is recursive.
                if (trabajo.testFiltro(nombre))
                    System.out.println("[DIRE] " + padre + nombre);
            if (trabajo.isRecursivo()){
                for (int i=0;i<contenido.size();i++){
                    contenido.get(i).print(padre + nombre + "\\", trabajo);
                }
            }
        }
    
    }
    
    // Limpia el árbol quitando los nodos que no existen,
    // recorriendo los subdirectorios que se mantienen
    public void purge(){

        Directorio nodo;
        
        int i;
        // Walks backwards so removing index i does not shift entries not yet visited. Only kept
        // folders are descended into.
        for (i=contenido.size()-1; i>=0; i--){
            nodo=contenido.get(i);
            if (nodo.existe==false)
                contenido.remove(i);
            else if (nodo.tipo==TIPO_DIR)
                nodo.purge();
        }
    }

    // Tamaño que ocupan en el archivo las entradas de este nivel
    private long getTamDir(){
        // Matches what write emits: a 4-byte count plus, per entry, two 4-byte ints, two bytes per
        // name character and two longs. For entries a and bc: 4 + (8+2+16) + (8+4+16) = 58.
        long t=4;
        
        for (int i=0;i<contenido.size();i++){
            t+=8 + contenido.get(i).getNombre().length() * 2 + 8 + 8;
        }

        return t;
    }
    
    public long findArchivo(String nombre){
        for (int i=0;i<contenido.size();i++){
            // Returns the first match of any type. mkdir and create do not check names, so a later
            // duplicate is never found.
            if (contenido.get(i).getNombre().equals(nombre)){
                return contenido.get(i).getPtr();
            }
        }
        return -1;
    }
    
    public Directorio findNodo(String nombre){
        for (int i=0;i<contenido.size();i++){
            if (contenido.get(i).getNombre().equals(nombre)){
                return contenido.get(i);
            }
        }
        return null;
    }
    
    public long write(RandomAccessFile fich, long destino) throws IOException{

        long t, tt;
        long tmp;
        int n;

        // Subfolder tables go right after this level's table. The first starts at destino plus t,
        // and each next one follows the bytes the previous call returned.
        t=getTamDir();
        tt=0;
        tmp=destino+t;

        n=contenido.size();
        int i;

        for (i=0;i<n;i++){
            if (contenido.get(i).getTipo()==TIPO_DIR){ // si es un directorio

                tt = contenido.get(i).write(fich, tmp);
                // The child's offset must be set before this level's table is written, because the
                // table stores it.
                contenido.get(i).setPtr(tmp);
                tmp=tmp+tt;
            }
        }
        
        // Escribir directorio del nivel
        fich.seek(destino);
        fich.writeInt(n);
        
        this.ptr=destino;
        
        for (i=0;i<n;i++){
            fich.writeInt(contenido.get(i).getTipo());
            fich.writeInt(contenido.get(i).getNombre().length());
            fich.writeChars(contenido.get(i).getNombre());
            fich.writeLong(contenido.get(i).getPtr());
            fich.writeLong(contenido.get(i).getLastMod());
        }
        
        // Returns the bytes used by this level and all subfolders below it; the caller uses this
        // to place the next sibling.
        return tmp-destino;
        
    }
        
    
    public void read(RandomAccessFile fich, long destino) throws IOException{

        int n;

        fich.seek(destino);
        n=fich.readInt();

        int i;

        for (i=0;i<n;i++){
            
            Directorio nodo = new Directorio();
            
            nodo.setExiste(false);
            
            nodo.setTipo(fich.readInt());
            
            // Leer cadena
            int z=fich.readInt();
            StringWriter buf = new StringWriter(z);
            for (int k=0;k<z;k++){
                buf.write(fich.readChar());
            }
            nodo.setNombre(buf.toString());
            
            nodo.setPtr(fich.readLong());
            
            nodo.setLastMod(fich.readLong());
            
            contenido.add(nodo);
            
        }

        // Subfolders are read only after the whole level. Each recursive read seeks to the child's
        // offset, which would break the sequential read of the remaining entries.
        for (i=0;i<n;i++){
            if (contenido.get(i).getTipo()==TIPO_DIR){ // si es un directorio
                contenido.get(i).read(fich, contenido.get(i).getPtr());
            }
        }
    }

    public long getLastMod() { return lastMod; }

    public void setLastMod(long lastMod) { this.lastMod = lastMod; }

    public boolean isExiste() { return existe; }

    public void setExiste(boolean existe) { this.existe = existe; }
    
}
