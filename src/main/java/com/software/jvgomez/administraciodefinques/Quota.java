/*
 * Holds one monthly fee record: its id, the user and building it belongs to, the amount, the month
 * and year, and whether it is paid. The constructor sets every field to zero or false through
 * inicialitzaQuota.
 */
package com.software.jvgomez.administraciodefinques;

public class Quota {
    private int idQuota;
    private int usuari;
    private int finca;
    /**
     * Amount stored as a float; nothing here rounds or checks it.
     */
    private float total;
    private int mes;
    private int any;
    private boolean pagada;

    public Quota() {
        inicialitzaQuota();
    }

    /**
     * Private, so only the constructor uses it to reset the fields.
     */
    private void inicialitzaQuota() {
        idQuota = 0;
        usuari = 0;
        finca = 0;
        total = 0;
        mes = 0;
        any = 0;
        pagada = false;
    }

    public int getIdQuota() {
        return idQuota;
    }

    public void setIdQuota(int idQuota) {
        this.idQuota = idQuota;
    }

    public int getUsuari() {
        return usuari;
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

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public int getMes() {
        return mes;
    }

    public void setMes(int mes) {
        this.mes = mes;
    }

    public int getAny() {
        return any;
    }

    public void setAny(int any) {
        this.any = any;
    }

    public boolean isPagada() {
        return pagada;
    }

    public void setPagada(boolean pagada) {
        this.pagada = pagada;
    }
}
