package backup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implementacion de un archivo deduplicado, con acceso a nivel de bloque
 *
 */
public class ArchivoDeduplicado {

    File farch;  //fichero en que se grabara el archivo deduplicado
    RandomAccessFile archivo; // fichero para acceso al archivo deduplicado
    /**
     * This is the append position for the whole AD. Every data, descriptor and directory write
     * lands here and must advance it. It starts at the file length when opening an existing AD, or
     * at 4096 for a new one.
     */
    long globalPtrOut; //puntero de escritura en archivo deduplicado

    Directorio directorio; //directorio de los backups almacenados en arch. dedup.
    Directorio directorioActual; //directorio actual del navegador
    //busq. en arch. dedup. 
    CabeceraAD cabecera;

    /**
     * 52428800 bytes is 50 MiB, the copy buffer for incorporating and extracting files.
     */
    static final int tamBuffers = 52428800; // tamaño en bytes de buffers de lectura

    /**
     * 20971520 bytes is 20 MiB per side when comparing a file against its stored blocks.
     */
    static final int tamBuffersCompara = 20971520; // tamaño en bytes de buffers de lectura/compara
    
    /**
     * Constructor. Abre un fichero AD existente
     *
     * @param fichero: nombre del fichero AD
     * @throws java.io.FileNotFoundException
     * @throws java.text.ParseException
     * @throws backup.ADException
     */
    public ArchivoDeduplicado(String fichero) throws FileNotFoundException, IOException, ParseException, ADException {
        farch = new File(fichero);

        if (!farch.exists()) {
            throw new ADException(ADException.ADE_FICHAD, fichero);
        }
        archivo = new RandomAccessFile(farch, "rw"); //modo de acceso lectura/escitura
        globalPtrOut = archivo.length();
        cabecera = new CabeceraAD();
        // An empty file has no header to read, so it is rejected like a missing one.
        if (globalPtrOut == 0) {
            throw new ADException(ADException.ADE_FICHAD, fichero);
        }

        cabecera.read(archivo);
        System.out.println("===============================================================");
        System.out.println("Abriendo fichero deduplicado: " + fichero);
        cabecera.print();
        System.out.println("===============================================================");
        directorio = new Directorio();
        directorioActual = directorio;
    }
    
    /**
     * Constructor. Crea un nuevo fichero AD
     *
     * @param fichero: nombre del fichero
     * @param codeInicial: codigo del backup inicial
     * @param retencion: periodo de retencion (semana, dia, hora)
     * @throws java.io.FileNotFoundException
     * @throws java.text.ParseException
     */
    public ArchivoDeduplicado(String fichero, long codeInicial, int retencion) throws FileNotFoundException, IOException, ParseException {
        crearArchivoAD(fichero, codeInicial, retencion);
        System.out.println("===============================================================");
        System.out.println("Creando fichero deduplicado: " + fichero);
        cabecera.print();
        System.out.println("===============================================================");
    }
    
    /**
     * Crea un archivo AD
     * 
     * @param fichero
     * @param codeInicial
     * @param retencion (semana, dia, hora)
     * @throws FileNotFoundException
     * @throws IOException
     * @throws java.text.ParseException
     */
    public void crearArchivoAD(String fichero, long codeInicial, int retencion) throws FileNotFoundException, IOException, ParseException {
        farch = new File(fichero);
        archivo = new RandomAccessFile(farch, "rw"); //modo de acceso lectura/escritura
        cabecera = new CabeceraAD();
        cabecera.setCodeInicial(codeInicial);
        cabecera.setPeriodoRetencion(retencion);
        // The first 4096 bytes are kept for the header, which is rewritten at offset 0 by
        // closeBackup and close. Data must never start below this.
        globalPtrOut = 4096; //espacio reservado para la cabecera
        // Extending the file makes the first data write land at offset 4096.
        archivo.setLength(globalPtrOut);
        directorio = new Directorio();
        directorioActual = directorio;
    }
    
    /**
     * Carga en el directorio un backup del AD
     * 
     * @param code: código del backup
     * @throws java.io.IOException
     * @throws backup.ADException
     */
    public void loadBackup(int code) throws IOException, ADException {
        if (cabecera.isVacio()) {
            throw new ADException(ADException.ADE_VACIO);
        }
        Backup b = cabecera.findBackup(code);
        if (b != null) //encontrado
        {
            directorio = new Directorio("");
            directorio.read(archivo, b.getPtr());
            directorioActual = directorio;
            return;
        }
        throw new ADException(ADException.ADE_CODEBK, "" + code);
    }
    
    /**
     * Crea un backup en el AD y lo carga en el directorio
     * @throws java.io.IOException
     */
    public void createBackup() throws IOException {
        Backup ult = cabecera.getLastBackup();
        Backup backup1 = new Backup(globalPtrOut);
        cabecera.addBackup(backup1);
        directorio = new Directorio("");
        if (ult != null) {
            long ptr = ult.getPtr();
            directorio.read(archivo, ptr);
        }
        directorioActual = directorio;
    }
    
    /**
     * Limpia los ficheros eliminados del directorio actual y actualiza los punteros de fin
     * del backup en la cabecera del AD
     * @throws java.io.IOException
     */
    public void closeBackup() throws IOException {
        directorio.purge();
        // Purging runs before writing, so entries not marked as existing during this run are not
        // stored in the new directory.
        long t = directorio.write(archivo, globalPtrOut);
        Backup b = cabecera.getBackup();
        // The backup returned by getBackup gets the directory's start and end offsets.
        b.setParams(globalPtrOut, globalPtrOut + t);
        globalPtrOut += t; //el directorio queda detrás de los datos
        archivo.seek(0);
        cabecera.write(archivo); //vuelca de nuevo la cabecera
    }
    
    /**
     * Actualiza la cabecera y cierra el archivo AD
     * @param write : true si se desea actualizar la cabecera 
     * @throws java.io.IOException
     */
    public void close(boolean write) throws IOException {
        if(write){
            archivo.seek(0);
            cabecera.write(archivo);
        }
        archivo.close();
    }
    public Date getFechaBackup() {
        return cabecera.getBackup().getFecha();
    }
    public String getStrFechaBackup() {
        return cabecera.getBackup().getStrFecha();
    }
    public void mkdir(String dir) {
        directorioActual.mkdir(dir);
    }
    
    /**
     * Cambia el directorio actual
     * @param dir: ruta del directorio
     * @return directorio actual
     * @throws backup.ADException
     */
    public Directorio cdDir(String dir) throws ADException {
        // A leading backslash restarts from the root. A bare "\" just returns the root.
        if (dir.startsWith("\\")) //comenzar por raiz
        {
            directorioActual = directorio;
            dir = dir.substring(1);
            if (dir.equals("")) return directorioActual;
        }
        Directorio d = directorioActual.cd(dir);
        if (d != null) {
            directorioActual = d;
            return d;
        }
        // On failure directorioActual is left unchanged.
        throw new ADException(ADException.ADE_CDDIR,dir);
    }
    
    /**
     * Si no existe, crea un directorio en el directorio actual,
     * que pasa a ser el directorio recién creado y lo devuelve
     * @param dir nombre del directorio
     * @return directorio actual
     */
    public Directorio createDir(String dir){
        Directorio d = directorioActual.cd(dir);   
        if(d == null)
            d = directorioActual.mkdir(dir);
        else
            d.setExiste(true);   //marcar como existente (ver procesaAddFichero)  
        directorioActual = d;
        return d;
    }
        
    /**
     * Busca un fichero en el directorio actual
     * @return ptr al fichero en el AD, -1 si no existe
     */
    public long findArchivo(String nombre) {
        return directorioActual.findArchivo(nombre);
    }
    
    /**
     * Genera un fichero archivo con sus bloques cargados
     * @param nombre: nombre del fichero a cargar
     * @return fichero cargado, null si no existe
     * @throws java.io.FileNotFoundException
     */
    public Archivo loadArchivo(String nombre) throws FileNotFoundException, IOException {
        // -1 means no file of that name in the current directory.
        long d = directorioActual.findArchivo(nombre);
        if (d != -1) {
            Archivo fichero = new Archivo(nombre);
            fichero.setPtr(d);
            loadBloquesFichero(fichero);
            return fichero;
        }
        return null;
    }
    
    /**
     * Imprime el directorio actual en consola System.out
     */
    public void printDirActual() {
        directorioActual.print("");
    }
    
    /**
     * Imprime el directorio actual en fichero de trabajo
     * @param trabajo : Objeto Job
     */
    public void printDirActual(Job trabajo) {
        directorioActual.print("",trabajo);
    }
    
    /**
     * Añade un fichero el directorio actual. Comprueba si el fichero no existe
     * ya en el directorio o si ha sido modificado. si no ha sido modificado
     * no lo graba en el archivo AD
     *    
     * @param fichero: el fichero a añadir
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void procesaAddFichero(Archivo fichero) throws FileNotFoundException, IOException {
        //comprueba si el fichero existe ya en el archivo AD
        Directorio nodo = directorioActual.findNodo(fichero.getNombre());
        if (nodo == null) {
            addFichero(fichero);   // Añadir archivo
        } else //comprueba fecha de modificación
        {
            File f = rutaToFile(fichero.getPath() + "\\" + fichero.getNombre());
            // Any difference in the timestamp, earlier or later, counts as modified.
            if(f.lastModified() != nodo.getLastMod()) //actualizar
            {
                fichero.setPtr(nodo.getPtr());
                loadBloquesFichero(fichero);
                long t = fichero.getDescBloques().getTamTotal();
                // The diff compares the new file position by position against the old blocks, so
                // it needs at least as many bytes as before. For example, old 10000 bytes and new
                // 8000 gives a fresh full copy instead.
                if(f.length() < t)   //se trata del mismo fichero?, actualizarlo no sería posible, lo grabaría 
                {
                    // The old node is removed first, because addFichero creates a new record under
                    // the same name.
                    directorioActual.delete(nodo);//eliminar del backup actual      
                    addFichero(fichero); //incorporar fichero
                }
                else
                {
                    System.out.print("Actualizando: " + fichero.getPath() + "\\" + fichero.getNombre()+ "...");
                    DescBloquesArchivo db = procesaBloquesFichero(fichero); 
                    // This is the new descriptor offset if anything changed, or the old one if
                    // procesaBloquesFichero found identical contents.
                    nodo.setPtr(db.getPtr());
                    nodo.setLastMod(f.lastModified());
                    System.out.println("OK");
                    nodo.setExiste(true);  //Marcar como existente (ver procesaAddDirectorio)
                }              
            }
            else
            {
                nodo.setExiste(true);  //Marcar como existente (ver procesaAddDirectorio)
            }                           
        }
    }
    
    /**
     * Agrega el fichero al archivo AD y crea el registro correspondiente
     * en el directorio.
     * @param fichero
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void addFichero(Archivo fichero) throws FileNotFoundException, IOException {
        // Reserve 28 bytes ahead of the data. The descriptor is only known after copying, and it
        // is written back at tmp, so it must fit in those 28 bytes or it overwrites the start of
        // the data.
        long tmp = globalPtrOut;
        globalPtrOut += 28; //Reservar espacio para el desc. de bloques
        incorporaFichero(fichero); //añadir el nuevo fichero al AD, genera un desc. de bloques
        
        //Grabar el desc. de bloques.EL cabecero debe ir delante de los datos...
        archivo.seek(tmp);
        fichero.getDescBloques().write(archivo);
        //Crear registro de fichero en directorio actual
        directorioActual.create(fichero.getNombre(), fichero.getLastMod(), tmp);
    }
    
    /**
     * Añade un directorio al directorio actual del AD. Por cada descendiente
     * del directorio del sistema de archivos decide si se trata de un fichero
     * o directorio. Si se trata de un fichero lo procesa con procesaAddFichero.
     * Si se trata de un directorio y la recursión está activada, crea un nuevo
     * directorio en el directorio actual del AD y le pasa ese directorio
     * con addDirectorio.
     *    
     * @param trabajo objeto de trabajo que contiene el directorio a añadir
     * @throws FileNotFoundException
     * @throws IOException
     * @throws backup.ADException
     */
    public void addDirectorio(Job trabajo) throws FileNotFoundException, IOException, ADException {
        String path = trabajo.getPath();                
        String strDir = path + trabajo.getFichero();
        File dir = rutaToFile(strDir);
        if (!dir.exists()) {
            throw new ADException(ADException.ADE_CDDIR, strDir);
        }
        File[] lista = dir.listFiles();
        for (int i = 0; i < lista.length; i++) //procesa los ficheros y directorios  hijos del directorio actual
        { //los pone en arh.  dedupl.
            String fichero = lista[i].getName(); //nombre de fichero o directorio
            if (!lista[i].isDirectory()) //se trata de un fichero
            {
                if (trabajo.testFiltro(fichero)) {
                    Archivo arch = new Archivo(fichero);
                    arch.setPath(strDir); //almacena en el fichero el path desde el cual se lee
                    procesaAddFichero(arch); //se trata de un fichero             
                }                
            } else {
                if (trabajo.isRecursivo()) //el path es un subdirectorio, lo crea en el AD
                { //y almacena sus ficheros
                    // The current AD directory is saved and restored around the recursive call,
                    // because createDir moves into the child.
                    Directorio actual = directorioActual;
                    createDir(fichero);
                    trabajo.setPath(strDir + "\\");
                    trabajo.setFichero(fichero);
                    addDirectorio(trabajo);
                    directorioActual = actual;
                }
            }            
        }
    }
    
    /**
     * Escribe en el ADa partir del puntero actual de escritura el descriptor de bloques de un archivo
     *
     * @param fichero, con el desc. de bloque cargado en memoria
     * @throws java.io.IOException
     * @return: numero de bytes escritos
     */
    public long write(Archivo fichero) throws IOException {
        archivo.seek(globalPtrOut);
        long t = fichero.getDescBloques().write(archivo);
        globalPtrOut += t;
        return t;
    }
    
    /**
     * Carga el descriptor de bloques de un fichero dados su nombre y su ptr
     * en el AD
     * @param fichero : objeto archivo con nombre y ptr en AD cargados
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void loadBloquesFichero(Archivo fichero) throws FileNotFoundException, IOException {
        DescBloquesArchivo descArch = new DescBloquesArchivo();
        archivo.seek(fichero.getPtr());
        descArch.read(archivo);
        descArch.setPtr(fichero.getPtr());
        fichero.setDescBloques(descArch);
    }
    
    /**
     * Incorpora un fichero al AD como un único bloque
     *
     * @param fichero : objeto fichero, con el path completo cargado
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void incorporaFichero(Archivo fichero) throws FileNotFoundException, IOException {
        System.out.print("Incorporando " + fichero.getPath() + "\\" + fichero.getNombre()+ "...");
        File archIn = rutaToFile(fichero.getPath() + "\\" + fichero.getNombre());
        RandomAccessFile archivoIn = new RandomAccessFile(archIn, "r"); //fichero de entrada, modo lectura
        DescBloquesArchivo descArch = new DescBloquesArchivo();
        
        archivo.seek(globalPtrOut); //situar fichero en disco !!¡¡
        archivoIn.seek(0);
        
        byte[] buf = new byte[tamBuffers];
        int len;
        long ini = globalPtrOut;
        long t = 0;
        
        while ((len = archivoIn.read(buf)) > 0) {
            archivo.write(buf, 0, len);
            t += len;
        }
        globalPtrOut += t;
        
        descArch.addBloque(new DescBloque(ini, t)); //Definir un bloque
        // The timestamp is taken after copying, matching the value procesaAddFichero compares on
        // the next run.
        fichero.setLastMod(archIn.lastModified());  //almacena la fecha de modificacion
        archivoIn.close();
        fichero.setDescBloques(descArch);
        System.out.println("OK");
    }
    
    /**
     * Actualiza un fichero existente en el AD actualizando su desc. de archivo
     *
     * @param fichero : objeto fichero, con el path completo cargado
     * @throws FileNotFoundException
     * @throws IOException
     */
    public DescBloquesArchivo procesaBloquesFichero(Archivo fichero) throws FileNotFoundException, IOException {
        File archIn = rutaToFile(fichero.getPath() + "\\" + fichero.getNombre());
        RandomAccessFile archivoIn = new RandomAccessFile(archIn, "r"); //fichero de entrada, modo lectura
        DescBloquesArchivo descArch = new DescBloquesArchivo();
        DescBloquesArchivo dba = fichero.getDescBloques();
        long tam = 0, ptr = 0, globalPtrIn = 0;
        int len, t = 0;
        // Descriptors take offsets from globalPtrOut in run order, while bytes are written at
        // ptrEscritura in the same order. Both advance by the same totals, so each run lands where
        // its descriptor points.
        long tamDist = 0, ptrEscritura = globalPtrOut;
        int iBloque = 0;
        long ii=0, tamBloque = 0, leidos=0;
        int tb=0;
        boolean actualizado = false;
        byte[] buf = new byte[tamBuffersCompara];
        byte[] bufIn = new byte[tamBuffersCompara];
        // 1048576 bytes. It is flushed once over 1024000, and each addition is at most 4096, so it
        // fills to at most 1028096 and never overflows.
        byte[] bufOut = new byte[tamBuffersCompara / 20];
        int iBufOut = 0;
        for (iBloque = 0; iBloque < dba.getN(); iBloque++) //por cada bloque existente en el AD
        {
            globalPtrIn = dba.getDescBloque(iBloque).ptr;
            // ptr and proc are offsets within the current stored block, so they restart at 0 for
            // each block.
            ptr = 0;
            tamBloque = dba.getDescBloque(iBloque).tam;
            tb = tamBuffersCompara;
            archivo.seek(globalPtrIn); //situar fichero en bloque   
            //leer en trazos
            ii=0;
            leidos=0;
            long proc = 0;
            while(ii<tamBloque)
            {
                // The last slice of a block is shorter than the buffer. tb is reset to the full
                // size at the start of each block.
                if(tamBloque-ii<tamBuffersCompara)
                    tb = (int)(tamBloque-ii);
                archivo.seek(globalPtrIn+leidos); //situar fichero en bloque   
                len=archivo.read(buf,0,tb);
                archivoIn.read(bufIn,0, tb);
                leidos +=len;
                int i=0;
                // 4096 is the comparison granularity. One changed byte stores the whole 4096-byte
                // chunk again.
                t = 4096;
                while(i<tb)
                {
                    if(tb-i<4096)
                        t=tb-i;
                    int r = compara(buf, bufIn, i, i + t);
                    // compara returns -1 when the ranges are equal.
                    if (r == -1) { //no procesar lo que sigue, encontrado un duplicado
                        // A differing run ends here. Its bytes are already buffered, so only its
                        // descriptor is added.
                        if (tamDist > 0) {
                            descArch.addBloque(new DescBloque(globalPtrOut, tamDist));
                            globalPtrOut += tamDist;
                            ptr = proc;
                            tamDist = 0;
                        }
                        tam += t;
                    } else {

                        // An equal run ends here and becomes a reference into the stored block
                        // starting at ptr.
                        if (tam > 0) {
                            descArch.addBloque(new DescBloque(globalPtrIn + ptr, tam));
                            ptr = proc;
                            tam = 0;
                        }
                        
                        tamDist += t;
                        for (int z = i; z < i + t; z++) //meter el segmento diferente
                        {                            
                            bufOut[iBufOut++] = bufIn[z];
                        }
                        if (iBufOut > 1024000)//escribir buf. de salida
                        {                            
                            archivo.seek(ptrEscritura); 
                            archivo.write(bufOut, 0, iBufOut); 
                            ptrEscritura +=iBufOut;                            
                            iBufOut = 0;
                        }
                        actualizado = true;
                    }  
                    i+=t;
                    proc +=t;
                }
                ii+=tb;
            }
            // An equal run cannot span stored blocks, since the next block has its own offset. A
            // differing run can, because its output is contiguous.
            if (tam > 0) { //terminado el bloque, si hay tamaño, crearlo
                descArch.addBloque(new DescBloque(globalPtrIn +ptr, tam));
                tam = 0;
            }
        }
        
        // A differing run still open after the last stored block is closed here.
        if(tamDist>0)
        {
            descArch.addBloque(new DescBloque(globalPtrOut, tamDist));
            globalPtrOut += tamDist;
            tamDist = 0;
        }
        
        // This flushes the remaining differing bytes before the tail is appended after them.
        if (iBufOut > 0) {
            archivo.seek(ptrEscritura); //situar fichero en disco
            archivo.write(bufOut, 0, iBufOut); //escribir a disco trozo de buffer
            ptrEscritura += iBufOut;
            iBufOut = 0;
        }        
        //Incorpora desde el final
        archivo.seek(globalPtrOut);//situar fichero en disco
        long ini = globalPtrOut;
        t = 0;
        while ((len = archivoIn.read(buf)) > 0) {            
            archivo.write(buf, 0, len); //escribir a disco trozo de buffer
            t += len;
        }
        globalPtrOut += t;
        if (t > 0) {
            descArch.addBloque(new DescBloque(ini, t));
            actualizado = true;
        }
        // The new descriptor goes at the end of the AD and globalPtrOut moves past it. Otherwise
        // the old descriptor offset is kept and nothing is written.
        if (actualizado) {
            archivo.seek(globalPtrOut);
            descArch.setPtr(globalPtrOut); //desc. de bloques ahora al final
            globalPtrOut +=descArch.write(archivo);//grabar desc. archivo
            fichero.setDescBloques(descArch);
        }
        else
        {
            descArch.setPtr(dba.getPtr());  //desc. de bloques no modificado
        }
        archivoIn.close();
        return descArch;
    }
    /**
     * This is the same chunked comparison, except ptr advances by run lengths instead of being set
     * to the processed position. Buffered output and open differing runs are also closed at the
     * end of every stored block.
     */
    public DescBloquesArchivo procesaBloquesFicheroOLD(Archivo fichero) throws FileNotFoundException, IOException {
        File archIn = new File(fichero.getPath() + "\\" + fichero.getNombre());
        RandomAccessFile archivoIn = new RandomAccessFile(archIn, "r"); //fichero de entrada, modo lectura
        DescBloquesArchivo descArch = new DescBloquesArchivo();
        DescBloquesArchivo dba = fichero.getDescBloques();
        long tam = 0, ptr = 0, globalPtrIn = 0;
        int len, t = 0;
        long tamDist = 0, ptrEscritura = globalPtrOut;
        int iBloque = 0;
        long ii=0, tamBloque = 0, leidos=0;
        int tb=0;
        boolean actualizado = false;
        byte[] buf = new byte[tamBuffersCompara];
        byte[] bufIn = new byte[tamBuffersCompara];
        byte[] bufOut = new byte[tamBuffersCompara / 20];
        int iBufOut = 0;
        for (iBloque = 0; iBloque < dba.getN(); iBloque++) //por cada bloque existente en el AD
        {
            globalPtrIn = dba.getDescBloque(iBloque).ptr;
            tamBloque = dba.getDescBloque(iBloque).tam;
            tb = tamBuffersCompara;
            archivo.seek(globalPtrIn); //situar fichero en bloque   
            //leer en trazos
            ii=0;
            leidos=0;
            while(ii<tamBloque)
            {
                if(tamBloque-ii<tamBuffersCompara)
                    tb = (int)(tamBloque-ii);
                archivo.seek(globalPtrIn+leidos); //situar fichero en bloque   
                len=archivo.read(buf,0,tb);
                archivoIn.read(bufIn,0, tb);
                leidos +=len;
                t = 4096;
                for(int i=0;i<tb;i+=t)
                {
                    if(tb-i<4096)
                        t=tb-i;
                    int r = compara(buf, bufIn, i, i + t);
                    if (r == -1) { //no procesar lo que sigue, encontrado un duplicado
                        if (tamDist > 0) {
                            descArch.addBloque(new DescBloque(globalPtrOut, tamDist));
                            globalPtrOut += tamDist;
                            ptr += tamDist;
                            tamDist = 0;
                        }
                        tam += t;
                    } else {

                        if (tam > 0) {
                            descArch.addBloque(new DescBloque(globalPtrIn + ptr, tam));
                            ptr += tam;
                            tam = 0;
                        }
                        tamDist += t;
                        for (int z = i; z < i + t; z++) //meter el segmento diferente
                        {                            
                            bufOut[iBufOut++] = bufIn[z];
                        }
                        if (iBufOut > 1024000)//escribir buf. de salida
                        {                            
                            archivo.seek(ptrEscritura); 
                            archivo.write(bufOut, 0, iBufOut); 
                            ptrEscritura +=iBufOut;                            
                            iBufOut = 0;
                        }
                        actualizado = true;
                    }
                }
                ii+=tb;
            }
            if (iBufOut > 0) {
                archivo.seek(ptrEscritura); //situar fichero en disco
                archivo.write(bufOut, 0, iBufOut); //escribir a disco trozo de buffer
                ptrEscritura += iBufOut;
                iBufOut = 0;
            }
            if (tam > 0) { //terminado el bloque, si hay tamaño, crearlo
                descArch.addBloque(new DescBloque(globalPtrIn + ptr, tam));
                tam = 0;
            }
            if(tamDist>0)
            {
                descArch.addBloque(new DescBloque(globalPtrOut, tamDist));
                globalPtrOut += tamDist;
                tamDist = 0;
            }
        }
        //Incorpora desde el final
        archivo.seek(globalPtrOut);//situar fichero en disco
        long ini = globalPtrOut;
        t = 0;
        while ((len = archivoIn.read(buf)) > 0) {            
            archivo.write(buf, 0, len); //escribir a disco trozo de buffer
            t += len;
        }
        globalPtrOut += t;
        if (t > 0) {
            descArch.addBloque(new DescBloque(ini, t));
            actualizado = true;
        }
        if (actualizado) {
            archivo.seek(globalPtrOut);
            descArch.setPtr(globalPtrOut); //desc. de bloques ahora al final
            globalPtrOut +=descArch.write(archivo);//grabar desc. archivo
            fichero.setDescBloques(descArch);
        }
        else
        {
            descArch.setPtr(dba.getPtr());  //desc. de bloques no modificado
        }
        archivoIn.close();
        return descArch;
    }

    /**
     * Extrae un fichero del archivo AD, al directorio destino
     *
     * @param fichero
     * @param destino
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void extraerFichero(Archivo fichero, String destino) throws FileNotFoundException, IOException {
        String ruta = destino + fichero.getNombre();
        System.out.print("Extrayendo " + ruta+ "...");
        File archOut = rutaToFile(ruta);
        RandomAccessFile archivoOut = new RandomAccessFile(archOut, "rw"); //fichero de salida, modo lectura/escritura
        archivoOut.setLength(0); //si ya existía, sustituir su contenido
        DescBloquesArchivo dba = fichero.getDescBloques();
        int iBloque=0;
        long ii=0, tamBloque = 0;
        int tb=0;
        byte[] buf = new byte[tamBuffers];        
        for (iBloque = 0; iBloque < dba.getN(); iBloque++) //por cada bloque existente en el AD
        {
            long globalPtrIn = dba.getDescBloque(iBloque).ptr;            
            tamBloque = dba.getDescBloque(iBloque).tam;
            tb = tamBuffers;
            archivo.seek(globalPtrIn); //situar fichero en bloque  
            ii=0;
            while(ii<tamBloque)
            {
                if(tamBloque-ii<tamBuffers)
                    tb = (int)(tamBloque-ii);
                archivo.read(buf,0,tb);
                archivoOut.write(buf, 0, tb);                
                ii+=tb;
            }
        }
        archivoOut.close();
        System.out.println("OK");
    }

    /**
     * Extrae un directorio representado en el objeto Directorio al directorio del sistema de ficheros destino
     * @throws FileNotFoundException
     * @throws IOException
     * @throws backup.ADException
     */
    public void extraerDirectorio(Job trabajo, String destino) throws FileNotFoundException, IOException, ADException {
        List<Directorio> lista = directorioActual.getContenido(); 
        for (int i = 0; i < lista.size(); i++) //procesa los ficheros y directorios  hijos del directorio actual
        {
            Directorio nodo = lista.get(i);           
            if(nodo.getTipo() == Directorio.TIPO_ARCH) //se trata de un fichero
            {
                Archivo arch = new Archivo(nodo.getNombre());
                arch.setPtr(nodo.getPtr());
                loadBloquesFichero(arch);
                extraerFichero(arch, destino);              
            } else {  
                Directorio actual = directorioActual;
                cdDir(nodo.getNombre()); //Cambiar directorio
                String strDir = destino + nodo.getNombre();
                File f = rutaToFile(strDir);
                f.mkdir();  //Crear directorio en sist. de archivos
                extraerDirectorio(trabajo, strDir+"\\");
                directorioActual = actual;
            }            
        }
    }

    /**
     * Extrae un fichero del archivo AD, al directorio destino, sobre archivo zip destino
     *
     * @param fichero
     * @param destino
     * @param target:   archivo zip que es un fichero abierto
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void extraerFicheroToZIP(Archivo fichero, String destino, ZipOutputStream target) throws FileNotFoundException, IOException {
        String ruta = destino + fichero.getNombre();
        System.out.print("Extrayendo y comprimiendo " + ruta+ "...");
        // ZIP entry names use '/' as separator.
        target.putNextEntry(new ZipEntry(ruta.replace('\\', '/'))); //el formato ZIP separa con '/'
        DescBloquesArchivo dba = fichero.getDescBloques();
        int iBloque=0;
        long ii=0, tamBloque = 0;
        int tb=0;
        byte[] buf = new byte[tamBuffers];        
        for (iBloque = 0; iBloque < dba.getN(); iBloque++) //por cada bloque existente en el AD
        {
            long globalPtrIn = dba.getDescBloque(iBloque).ptr;            
            tamBloque = dba.getDescBloque(iBloque).tam;
            tb = tamBuffers;
            archivo.seek(globalPtrIn); //situar fichero en bloque  
            ii=0;
            while(ii<tamBloque)
            {
                if(tamBloque-ii<tamBuffers)
                    tb = (int)(tamBloque-ii);
                archivo.read(buf,0,tb);
                target.write(buf, 0, tb);                
                ii+=tb;
            }
        }
        target.closeEntry();
        System.out.println("OK");
    }

    /**
     * Extrae un directorio representado en el objeto Directorio al directorio del sistema de ficheros destino
     * Comprime todos los subdirectorios recursivamente en archivo Zip de
     * destino.
     *
     * @param trabajo objeto trabajo, con directorio de destino y filtros
     * @param destino: String con direc. de destino
     * @param target:   archivo zip que es un fichero abierto
     * @throws FileNotFoundException
     * @throws IOException
     * @throws backup.ADException
     */
    public void extraerDirectorioToZIP(Job trabajo, String destino, ZipOutputStream target) throws FileNotFoundException, IOException, ADException {
        // This has the same walk as extraerDirectorio, but it creates no directories on disk. The
        // nested paths are carried in the entry names.
        List<Directorio> lista = directorioActual.getContenido(); 
        for (int i = 0; i < lista.size(); i++) //procesa los ficheros y directorios  hijos del directorio actual
        {
            Directorio nodo = lista.get(i);           
            if(nodo.getTipo() == Directorio.TIPO_ARCH) //se trata de un fichero
            {
                Archivo arch = new Archivo(nodo.getNombre());
                arch.setPtr(nodo.getPtr());
                loadBloquesFichero(arch);
                extraerFicheroToZIP(arch, destino, target);              
            } else {  
                Directorio actual = directorioActual;
                cdDir(nodo.getNombre()); //Cambiar directorio
                String strDir = destino + nodo.getNombre();
                extraerDirectorioToZIP(trabajo, strDir+"\\", target);
                directorioActual = actual;
            }            
        }
    }

    //compara (v1,ini,tam) y (v2,ini,tam) si son iguales
    public static int compara2(byte v1[], byte v2[], int ini, int tam) {
        byte fv1[] = Arrays.copyOfRange(v1, ini, tam);
        byte fv2[] = Arrays.copyOfRange(v2, ini, tam);
        if (Arrays.equals(fv1, fv2)) {
            return -1;
        }
        return 0;
    }

    /**
     * This returns the first differing index in [ini, tam), or -1 if all bytes match. Callers only
     * test for -1.
     */
    public static int compara(byte v1[], byte v2[], int ini, int tam) {
        int c;
        for (c = ini; c < tam; c++) {
            if (v1[c] != v2[c]) {
                return c;
            }
        }
        return -1;
    }
    
    /**
     * Convierte una ruta con separador '\' en un File del sistema de ficheros
     * @param ruta: ruta con la sintaxis del programa
     * @return fichero con el separador del sistema
     */
    public static File rutaToFile(String ruta) {
        return new File(ruta.replace('\\', File.separatorChar));
    }

    public boolean isCaducado() {
        return cabecera.isCaducado();
    }

    /**
     * Cierra el AD, lo renombra a "...bak.ad" y crea un AD nuevo con el nombre original
     */
    public void doArchivado(boolean write) throws IOException, FileNotFoundException, ParseException {
        // Closing first flushes the header when write is true and releases the handle before the
        // rename.
        close(write);
        String nombreOld = farch.getAbsolutePath();
        String nombre = nombreOld.substring(0,nombreOld.length()-2) + "bak.ad";
        File nuevo = new File(nombre);
        System.out.println("Archivado en " + nombre);
        if (nuevo.exists() || !farch.renameTo(nuevo)) //no perder el AD ni un archivado anterior
            throw new IOException("No se puede archivar en " + nombre);
        // The retention period is read from the old header before crearArchivoAD replaces
        // cabecera. The new AD starts at code 1.
        crearArchivoAD(nombreOld, 1, cabecera.getPeriodoRetencion());
    }

}
