package com.alrovia.qrgun.models;

/**
 * The summary at the top of an exported CSV file.
 */
public class CabeceraCSV {
    public String nombre;
    public String lugar;
    public String fecha;
    public String tipo;
    public String avisoEntradas;
    public String avisoSalidas;
    /**
     * Counts are strings too, so callers convert numbers before setting them.
     */
    public String numeroAsistentes;
    public String entradasTotales;
    public String salidasTotales;
}
