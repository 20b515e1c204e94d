package com.renrafen.app.altocontrolmovil.SincroControl;

import java.util.ArrayList;

/**
 * The phone's invoices, issued stock movements, payments, cash movements and visits in the sync
 * panel.
 */
public class InfoSincroDocumento extends InfoSincroBase {

    public static ArrayList<InfoSincroDocumento> CargarElementos() {
        return cargarDocumentos(InfoSincroDocumento::new, "Factura,Movimiento de stock,Pago,Movimiento de caja,Visita",
                "facturas", "movstock", "pagos", "movcaja", "visitas");
    }
}
