/*
 * Checked exception whose message is looked up from a fixed table by an integer code, with an
 * optional name appended.
 */
package backup;

public class ADException extends Exception {

    public static final int ADE_CDDIR = 0;
    public static final int ADE_CODEBK = 1;
    public static final int ADE_SINTAX = 2;
    public static final int ADE_FICHAD = 3;
    public static final int ADE_VACIO= 4;
    /**
     * Indexed by the ADE_ constants, so positions must match; a code outside 0–4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] mensajes = {"No puedo encontrar la ruta: ",
        "Codigo de backup incorrecto: ",
        "Sintaxis del comando incorrecta",
        "Fichero AD no accesible:",
        "El fichero no contiene ningun backup"};
    
    public ADException(int code, String nombre)
    {
        // The name follows the message directly.
        super(mensajes[code] + nombre);
    }
    
    public ADException(int code)
    {
        super(mensajes[code]);
    }
    
}
