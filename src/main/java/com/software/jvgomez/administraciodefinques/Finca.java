/*
 * Represents one property as a mutable bean, with fields defaulting to 0 or an empty string. Its
 * natural order by name lets collections of Finca objects be sorted directly.
 */
package com.software.jvgomez.administraciodefinques;

public class Finca implements Comparable<Finca> {
    private int idFinca;
    private String denominacio;
    private String adresa;
    private String poblacio;
    private int codiPostal;

    public Finca() {
        idFinca = 0;
        denominacio = "";
        adresa = "";
        poblacio = "";
        codiPostal = 0;
    }

    public int getIdFinca() {
        return idFinca;
    }

    public void setIdFinca(int idFinca) {
        this.idFinca = idFinca;
    }

    public String getDenominacio() {
        return denominacio;
    }

    public void setDenominacio(String denominacio) {
        this.denominacio = denominacio;
    }

    public String getAdresa() {
        return adresa;
    }

    public void setAdresa(String adresa) {
        this.adresa = adresa;
    }

    public String getPoblacio() {
        return poblacio;
    }

    public void setPoblacio(String poblacio) {
        this.poblacio = poblacio;
    }

    public int getCodiPostal() {
        return codiPostal;
    }

    public void setCodiPostal(int codiPostal) {
        this.codiPostal = codiPostal;
    }

    // Les finques s'ordenen pel seu nom
    @Override
    public int compareTo(Finca altra) {
        // Case is ignored, so "alfa" and "Alfa" compare as 0. A null denominacio on either side
        // throws NullPointerException; the constructor's empty-string default avoids that until a
        // setter passes null.
        return denominacio.compareToIgnoreCase(altra.getDenominacio());
    }
}
