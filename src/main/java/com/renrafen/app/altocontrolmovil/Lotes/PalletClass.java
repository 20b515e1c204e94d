package com.renrafen.app.altocontrolmovil.Lotes;

/**
 * One pallet of a lot in a depot: its balance (saldo, with the balance read from the database kept
 * to restore it) and the amount the document being built moves (cantidadAVender).
 */
public class PalletClass {
    private String codigo;
    private double saldo;
    private double saldoOriginal;
    private int deposito;
    private double cantidadAVender;

    public PalletClass(String codigo, double saldo, int deposito, double cantidadAVender) {
        this.codigo = codigo;
        this.saldo = saldo;
        this.saldoOriginal = saldo;
        this.deposito = deposito;
        this.cantidadAVender = cantidadAVender;
    }

    public String get_codigo() { return codigo; }
    public int get_deposito() { return deposito; }
    public double get_saldo() { return saldo; }
    public void set_saldo(double saldo) { this.saldo = saldo; }
    public double get_cantidadAVender() { return cantidadAVender; }
    public void set_cantidadAVender(double cantidadAVender) { this.cantidadAVender = cantidadAVender; }

    void restaurarSaldo() { saldo = saldoOriginal; }
}
