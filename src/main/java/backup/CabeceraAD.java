package backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Header layout from offset 0: codeInicial (8 bytes), retention (4), creation date (8), count (4),
 * then 24 bytes per backup. With 3 backups it takes 24 + 72 = 96 bytes.
 */
public class CabeceraAD {
    
    // Clase que define la cabecera de un archivo de Deduplicado
    
    private Date fechaCreacion;
    // Código del primer backup (en realidad indica como se numeran los backups)
    // el valor inicial es 1
    private long codeInicial;
    // Periodo de retencion, en días, de los backups.
    private int periodoRetencion;
    
    public List<Backup> backups= new ArrayList<Backup>();
    
    // backup actual
    private int iBackup;
    
    CabeceraAD () {
        codeInicial=1;
        fechaCreacion = new Date();
    }
    
    // Añadir un backup
    public void addBackup(Backup b){
        backups.add(b);
        // Adding a backup also makes it the selected one.
        iBackup = backups.size()-1;
    }
    
    // Seleccionar un backup
    public void setBackup(int i){
        iBackup=i;
    }
    
    // Buscar un backup
    // code es el código del backup, si es 0 se coge el último
    public Backup findBackup(int code) throws ADException{

        // With no backups this throws for every code, including 0.
        if (backups.size()==0) {
            throw new ADException(ADException.ADE_CODEBK, ""+code);
        }
        
        // Sino se ha especificado coge el último
        if ( code == 0){
            // Code 0 always means the newest backup, and that backup becomes the selection.
            iBackup = backups.size()-1;
            return backups.get(iBackup);
        }
        
        // The user-visible code is turned into a list index. Example: codeInicial 1 and code 3
        // give index 2. An out-of-range code returns null and leaves the selection unchanged.
        code -= codeInicial;
        if (code >=0 && code < backups.size()){
            iBackup = code;
            return backups.get(iBackup);
        }
        
        return null;
    }
    
    // obtener el backup seleccionado
    public Backup getBackup(){
        // This fails when the list is empty; after reading an empty header iBackup is -1.
        return backups.get(iBackup);
    }
    
    // Obtener la etiqueta del backup seleccionado
    public String getNombreBackup(){
            // The label uses the visible code, not the index. Example: index 0 with codeInicial 1
            // gives BACKUP1.
            return "BACKUP"+(iBackup+codeInicial);
    }
    
    // Obtener el último
    public Backup getLastBackup(){
        if (backups.size()>0)
            return backups.get(backups.size()-1);
        else
            return null;
    }

    // Almacenar la cabecera en el archivo de Backup
    // Sigue el siguiente formato:
    // Código inicial
    // Periodo de retención
    // Fecha de creacion
    // Número de backups
    // backups (elementos del array de backups)
    public void write(RandomAccessFile fich) throws IOException{

        int nBackups=backups.size();
        
        // The header is always rewritten from the start of the file.
        fich.seek(0);
        
        fich.writeLong(codeInicial);
        fich.writeInt(periodoRetencion);
        fich.writeLong(fechaCreacion.getTime());
        fich.writeInt(nBackups);
        for (int i=0;i<nBackups;i++){
            backups.get(i).write(fich);
        }
    }
    
    // Leer la cabecera del archivo de deduplicado
    public void read(RandomAccessFile fich) throws IOException, ParseException{

        Backup b;
        
        fich.seek(0);

        codeInicial=fich.readLong();
        periodoRetencion=fich.readInt();
        fechaCreacion.setTime(fich.readLong());
        int nBackups=fich.readInt();
        int i;
        // Backups are appended, so this expects an empty list; reading twice would duplicate them.
        for (i=0;i<nBackups;i++){
            b=new Backup();
            b.read(fich);
            backups.add(b);
        }
        // After reading, the newest backup is selected, or -1 when there are none.
        iBackup=i-1;
    }
    
    // Obtener las características de la cabecera
    public void print(){
        
        System.out.println("Fecha creacion:"+ this.getStrFechaCreacion() + " Caducado:[" + this.isCaducado() + "]");
        System.out.println("Periodo de Retencion:" + periodoRetencion + " dias");
        System.out.println("Backups:");

        for (int i=0; i<backups.size();i++){
            System.out.format("%5d  ",codeInicial+i);
            backups.get(i).print();
        }

    }
    
    public long getCodeInicial(){
        return codeInicial;
    }
    
    public void setCodeInicial(long codeInicial){
        this.codeInicial=codeInicial;
    }
    
    public int getPeriodoRetencion(){
        return periodoRetencion;
    }
    
    public void setPeriodoRetencion(int periodoRetencion){
        this.periodoRetencion=periodoRetencion;
    }
    
    public Date getFechaCreacion(){
        return fechaCreacion;
    }

    public void setFechaCreacion(Date fechaCreacion){
        this.fechaCreacion=fechaCreacion;
    }
    
    
    public String getStrFechaCreacion(){
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yy HH:mm");
        return formato.format(fechaCreacion);
    }
    
    // Determinar si el backup está caducado
    // teniendo en cuenta su periodo de retencion
    public boolean isCaducado(){

        long periodo;

        periodo=(new Date()).getTime() - fechaCreacion.getTime();
        // Whole days, truncated. Example: 36 hours counts as 1 day. The header is expired only
        // when the days are strictly greater than the retention.
        periodo=periodo / (24*3600*1000);

        return periodo>periodoRetencion;
    }
    
    // comprobar si hay algún backup
    public boolean isVacio(){
        return backups.size()==0;
    }
    
}
