package backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptor list is kept in insertion order; getTamTotal is the sum of all lengths.
 */
public class DescBloquesArchivo {

    // Contiene el mapa (o lista) de bloques de disco relacinados con un archivo de un backup
    // es una lista con el puntero al bloque y el tamaño de cada uno de ellos
    private List<DescBloque> descriptores = new ArrayList<>();
    
    // puntero al archivo del deduplicado donde se guarda el mapa de bloques de disco
    private long ptr;

    public int getN(){
        return descriptores.size();
    }
    
    public DescBloque getDescBloque(int i){
        return descriptores.get(i);
    }
 
    // Almacenar el mapa en el archivo de deduplicado
    public long write(RandomAccessFile fich) throws IOException{

        int l;
        l = descriptores.size();
        fich.writeInt(l);
        for (int i=0;i<l;i++){
            descriptores.get(i).write(fich);
        }
        
        // Bytes written are a 4-byte count plus 16 per descriptor. Example: 3 descriptors take 52
        // bytes. read returns the same figure.
        return (4 + l * 16);
    }
    
    // Leer el mapa del archivo de deduplicado
    public long read(RandomAccessFile fich) throws IOException{
        
        int l;
        // Descriptors are appended to any already held, so read expects an empty map.
        l=fich.readInt();
        for (int i=0;i<l;i++)
            descriptores.add(new DescBloque(fich));
        return (4 + l * 16);
    }

    // Añadir un bloque de disco al mapa
    public void addBloque(DescBloque bloque){
        descriptores.add(bloque);
    }

    // Mostrar el mapa
    public void print(){

        int l;
        l=descriptores.size();
        
        System.out.println("NBloques:" + l);

        for (int i=0;i<l;i++)
            descriptores.get(i).print();
        
    }
    
    // Obtener el tamaño total del fichero
    public long getTamTotal(){
        
        long t =0;
        int l;
        l=descriptores.size();
        
        for (int i=0;i<l;i++)
            t += descriptores.get(i).tam;
        return t;
    
    }
    
    public long getPtr(){
        return ptr;
    }
    
    /**
     * ptr is only set here; write and read never change it.
     */
    public void setPtr(long ptr){
        this.ptr=ptr;
    }
    
}
