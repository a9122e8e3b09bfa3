/*
 * Holds one event record as a mutable bean. The constructor sets every number to 0 and every text
 * to an empty string, so a freshly built object never returns null. A getter can still return null
 * if a caller passes null to the matching setter. The fields are read and written only through the
 * accessors below.
 */
package com.software.jvgomez.administraciodefinques;

public class Esdeveniment {
    private int idEsdeveniment;
    private String titol;
    private String descripcio;
    /**
     * Kept as plain text; nothing here parses it or checks its format.
     */
    private String data;
    private String tipus;
    /**
     * Write-only in this class: there is no getter, so a value set here cannot be read back
     * through Esdeveniment.
     */
    private int usuari;
    private int finca;
    private int urgent;
    private String foto;

    public Esdeveniment() {
        idEsdeveniment = 0;
        titol = "";
        descripcio = "";
        data = "";
        tipus = "";
        usuari = 0;
        finca = 0;
        urgent = 0;
        foto = "";
    }

    public int getIdEsdeveniment() {
        return idEsdeveniment;
    }

    public void setIdEsdeveniment(int idEsdeveniment) {
        this.idEsdeveniment = idEsdeveniment;
    }

    public String getTitol() {
        return titol;
    }

    public void setTitol(String titol) {
        this.titol = titol;
    }

    public String getDescripcio() {
        return descripcio;
    }

    public void setDescripcio(String descripcio) {
        this.descripcio = descripcio;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTipus() {
        return tipus;
    }

    public void setTipus(String tipus) {
        this.tipus = tipus;
    }

    public void setUsuari(int usuari) {
        this.usuari = usuari;
    }

    public int getFinca() {
        return finca;
    }

    public void setFinca(int finca) {
        this.finca = finca;
    }

    // 1 si és urgent, 0 si no ho és (tal com arriba del servidor)
    public int isUrgent() {
        return urgent;
    }

    /**
     * Stores any int unchanged; nothing limits it to the 0 or 1 that isUrgent describes.
     */
    public void setUrgent(int urgent) {
        this.urgent = urgent;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }
}
