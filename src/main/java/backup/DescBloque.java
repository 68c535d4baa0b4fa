/*
 * Holds one block of the dedup map as an offset and a length, written as two longs (16 bytes per
 * descriptor).
 */
package backup;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DescBloque {
    
    // Clase básica del mapa de deduplicado de bloques en disco
    
    public long ptr;
    public long tam;
    
    public DescBloque(long ptr, long tam){
        this.ptr = ptr;
        this.tam = tam;
    }
    
    public DescBloque(RandomAccessFile fich) throws IOException{
        read(fich);
    }
    
    public void write(RandomAccessFile fich) throws IOException{
        fich.writeLong(ptr);
        fich.writeLong(tam);
    }
    
    public void read(RandomAccessFile fich) throws IOException{
        ptr = fich.readLong();
        tam = fich.readLong();
    }
    
    public void print(){
        // The printed range is inclusive: ptr 100 with tam 50 shows [100 - 149].
        System.out.println(" BloquePTR:" + ptr + " Tam:" + tam+ " ["+ptr+" - "+(ptr+tam-1)+"]");
    }
    
}
