package backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One backup record on disk is three longs, 24 bytes: date in milliseconds, size and pointer. read
 * and write must keep this order.
 */
public class Backup {

    // Clase que define un backup, sobre el archivo de deduplicado
    // contiene los datos que definen al backup y la fecha del mismo

    // Fecha del backup
    private Date fecha;
    
    // Tamaño y dirección donde se guardan los descriptores de bloques (mapa de bloques de disco)
    private long tam;
    private long ptr;
    
    public Backup() {
        fecha = new Date();
    }

    public Backup(long ptr) {
        fecha = new Date();
        this.ptr = ptr;
    }
    
    // Establecer tamaño y puntero al bloque de descriptores de bloques
    // Como se definen una vez creado el backup, se establecen mediante este método
    // justo antes de salvar en el archivo de deduplicado
    public void setParams (long ptr, long fin){
        // tam must be computed before ptr is overwritten, because it uses the start pointer given
        // to the constructor. Example: built with ptr 1000, setParams(5000, 4000) gives tam 3000
        // and then ptr 5000.
        this.tam = fin-this.ptr;
        
        this.ptr=ptr;
    }
    
    // Escribe datos del backup en el archivo de deduplicado
    public void write(RandomAccessFile fich) throws IOException {
        fich.writeLong(getFecha().getTime());
        fich.writeLong(tam);
        fich.writeLong(getPtr());
    }
    
    // Lee datos del backup en el archivo de deduplicado
    public void read(RandomAccessFile fich) throws IOException, ParseException {
        // This reuses the existing Date object, so fecha must not be null when read is called.
        fecha.setTime(fich.readLong());
        tam = fich.readLong();
        ptr = fich.readLong();
    }
    
    // Obtener cadena con fecha del backup
    public String getStrFecha(){
        
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy HH:mm");

        return formato.format(getFecha());
    }

    // Mostrar fecha y tamaño del backup
    public void print(){
        System.out.print(" Fecha:" + getStrFecha());
        // Sizes above 1 MiB are shown in MB and anything smaller in KB. Example: 3145728 bytes
        // shows as 3.00 MB.
        if ( tam>1024*1024)
        System.out.format("  [%8.2f MB]\n", (double) tam/(1024*1024));
        else
        System.out.format("  [%8.2f KB]\n", (double) tam/1024);
    }
    
    // Obtener el puntero a bloque de descriptore de bloques
    public long getPtr(){
        return ptr;
    }
    
    // Obtener objeto fecha
    public Date getFecha(){
        return fecha;
    }

    public void setFecha(Date fecha){
        this.fecha=fecha;
    }
    
}
