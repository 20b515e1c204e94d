/*
 * Mutable holder for one company's certificate data: the company code, a Base64 text of the
 * certificate object and its hash code, all set by the constructor and changeable through the
 * setters.
 */
package com.renrafen.app.altocontrolmovil.CFE;

public class Certificado {
    private int _empresa;
    private String _objeto64;
    private String _codigoHash;

    public Certificado(int empresa, String objeto64, String codigoHash) {
        _empresa = empresa;
        _objeto64 = objeto64;
        _codigoHash = codigoHash;
    }

    public int get_empresa() {
        return _empresa;
    }

    public void set_empresa(int _empresa) {
        this._empresa = _empresa;
    }

    public String get_objeto64() {
        return _objeto64;
    }

    public void set_objeto64(String _objeto64) {
        this._objeto64 = _objeto64;
    }

    public String get_codigoHash() {
        return _codigoHash;
    }

    public void set_codigoHash(String _codigoHash) {
        this._codigoHash = _codigoHash;
    }
}
