/*
 * Holds one user's record, including login, password, contact data, dwelling, property id and a
 * sou value that Tasques reads to decide administrator rights. The constructor runs
 * inicialitzaUsuari, so a new object never has null text fields and all its numbers start at 0.
 */
package com.software.jvgomez.administraciodefinques;

public class Usuari {
    private String clau;
    private String correu;
    private String ctaCte;
    private int finca;
    private int idUsuari;
    private String login;
    private String nom;
    private String planta;
    private String porta;
    private float sou;
    private int telefon;

    public Usuari() {
        inicialitzaUsuari();
    }

    /**
     * Can also be called on an existing object to reset it to blank. Setting sou to 0 here also
     * removes administrator rights.
     */
    public void inicialitzaUsuari() {
        this.idUsuari = 0;
        this.nom = "";
        this.porta = "";
        this.planta = "";
        this.ctaCte = "";
        this.telefon = 0;
        this.correu = "";
        this.finca = 0;
        this.login = "";
        this.clau = "";
        this.sou = 0;
    }


    public int getIdUsuari() {
        return idUsuari;
    }

    public void setIdUsuari(int idUsuari) {
        this.idUsuari = idUsuari;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public String getPlanta() {
        return planta;
    }

    public void setPlanta(String planta) {
        this.planta = planta;
    }

    public String getCtaCte() {
        return ctaCte;
    }

    public void setCtaCte(String ctaCte) {
        this.ctaCte = ctaCte;
    }

    public int getTelefon() {
        return telefon;
    }

    public void setTelefon(int telefon) {
        this.telefon = telefon;
    }

    public String getCorreu() {
        return correu;
    }

    public void setCorreu(String correu) {
        this.correu = correu;
    }

    public int getFinca() {
        return finca;
    }

    public void setFinca(int finca) {
        this.finca = finca;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getClau() {
        return clau;
    }

    public void setClau(String clau) {
        this.clau = clau;
    }

    /**
     * esUsuariAdministrador treats any value above 0 as an administrator.
     */
    public float getSou() {
        return sou;
    }

    public void setSou(float sou) {
        this.sou = sou;
    }
}
