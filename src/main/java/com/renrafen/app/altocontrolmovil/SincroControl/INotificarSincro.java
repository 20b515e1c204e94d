package com.renrafen.app.altocontrolmovil.SincroControl;

/**
 * Told when the sync state of the phone's documents, clients or cheques changes.
 */
public interface INotificarSincro {
    void Notificar();
}
