-- Esquema de la base del móvil: cada tabla y columna que nombra el SQL del código.
-- Los datos llegan con la carga desde la central o desde las pantallas de la aplicación.

-- Configuración y vendedor
CREATE TABLE parametros (nombre TEXT PRIMARY KEY, valor TEXT);
CREATE TABLE permisos (accion TEXT, permiso INTEGER);
CREATE TABLE vendedor (codigo TEXT, nombre TEXT, empresa INTEGER, deposito INTEGER, modoventa INTEGER, essupervisor INTEGER);
CREATE TABLE liquidacion (numero INTEGER, vendedor TEXT);
CREATE TABLE documentos (codigo TEXT, descripcion TEXT, tipo TEXT, esdoblestock INTEGER, stock INTEGER, empresa INTEGER, serie TEXT, numero INTEGER);
CREATE TABLE compxdocumento (documento TEXT, propiedad TEXT, valor TEXT);
CREATE TABLE registros (fecha TEXT, tipo TEXT, vendedor TEXT, liquidacion INTEGER, mensaje TEXT);
CREATE TABLE CFECertificadoMovil (empresa INTEGER, nombre TEXT, claveAlmacen TEXT, claveCertificado TEXT, alias TEXT);
CREATE TABLE monedas (codigo INTEGER, simbolo TEXT);
CREATE TABLE unidadmedida (Codigo TEXT, EsFacturacion INTEGER, EsBase INTEGER);
CREATE TABLE rubroscaja (codigo INTEGER, descripcion TEXT);
CREATE TABLE tiposvisita (codigo INTEGER, descripcion TEXT, temporizada INTEGER);

-- Clientes y rutas
-- estadosincro 1: creado o modificado en el móvil y aún no aceptado por la central
CREATE TABLE clientes (codigo TEXT, nombre TEXT, razon TEXT, direccion TEXT, telefono TEXT, tipocontribuyentecfe INTEGER, ruc TEXT, bloquearverdeuda INTEGER,
    latitud TEXT, longitud TEXT, estadosincro INTEGER, fechamodificacion TEXT,
    mail TEXT, pais TEXT, departamento INTEGER, barrio INTEGER, lista INTEGER, tipocliente INTEGER, condicionventa INTEGER,
    cate1 INTEGER, subcate1 INTEGER, cate2 INTEGER, subcate2 INTEGER, direccionentrega TEXT, contacto TEXT, horario TEXT, aviso TEXT,
    zonaventa INTEGER, zonareparto INTEGER, moneda INTEGER, permitefactcentral INTEGER);
CREATE TABLE rutas (codigo INTEGER, descripcion TEXT);
CREATE TABLE clientesxruta (cliente TEXT, ruta INTEGER, orden INTEGER);
CREATE TABLE factxcliente (cliente TEXT, deuda REAL, ccd INTEGER, moneda INTEGER);
CREATE TABLE ultimaventa (cliente TEXT, fecha TEXT);
CREATE TABLE tiposcliente (codigo INTEGER, descripcion TEXT);
CREATE TABLE condicionesventa (codigo INTEGER, descripcion TEXT);
CREATE TABLE zonasventa (codigo INTEGER, descripcion TEXT);
CREATE TABLE zonasreparto (codigo INTEGER, descripcion TEXT);
CREATE TABLE catecli1 (codigo INTEGER, descripcion TEXT);
CREATE TABLE catecli2 (codigo INTEGER, descripcion TEXT);
CREATE TABLE subcatecli1 (codigo INTEGER, descripcion TEXT, catecli1 INTEGER);
CREATE TABLE subcatecli2 (codigo INTEGER, descripcion TEXT, catecli2 INTEGER);
CREATE TABLE paises (codigo TEXT, descripcion TEXT);
CREATE TABLE departamentos (pais TEXT, codigo INTEGER, descripcion TEXT);
CREATE TABLE barrios (pais TEXT, departamento INTEGER, codigo INTEGER, descripcion TEXT);
CREATE TABLE listasprecios (codigo INTEGER, descripcion TEXT);
CREATE TABLE politicas (codigo INTEGER, descripcion TEXT);
CREATE TABLE politicasxcliente (cliente TEXT, politica INTEGER);
CREATE TABLE notasclientes (cliente TEXT, fecha TEXT, nota TEXT);

-- Artículos
CREATE TABLE articulos (_id INTEGER PRIMARY KEY AUTOINCREMENT, codigo TEXT, descripcion TEXT, linea INTEGER, exigelote INTEGER, HabilitadoStock INTEGER, saldo REAL, unidadmin REAL, variacion REAL, codigobarras TEXT);
CREATE TABLE lineas (codigo INTEGER, descripcion TEXT);
-- precios: el precio de cada artículo en cada lista de precios (clientes.lista)
CREATE TABLE precios (articulo TEXT, lista INTEGER, precio REAL);
CREATE TABLE depositos (codigo INTEGER, descripcion TEXT);
CREATE TABLE empresas (codigo INTEGER, nombre TEXT);
CREATE TABLE stockdepositos (articulo TEXT, deposito INTEGER, saldo REAL);
-- lotes: una fila por pallet de un lote en un depósito
CREATE TABLE lotes (articulo TEXT, codigo TEXT, pallet TEXT, deposito INTEGER, saldo REAL);

-- Documentos del móvil
-- codigoseguridad: el código de seguridad del CFE firmado (CfeFirma); vacío mientras no se firmó
CREATE TABLE facturas (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, cliente TEXT, emitido INTEGER, codigoseguridad TEXT, fecha TEXT);
CREATE TABLE facturasrenglones (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, articulo TEXT, cantidad REAL, precio REAL);
-- Control de bultos: renglones de una factura emitida controlados por el vendedor o supervisados; parcial 1: quedaron renglones sin marcar
CREATE TABLE cajascontroladas (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, parcial INTEGER);
CREATE TABLE cajassupervisadas (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, parcial INTEGER);
CREATE TABLE pagos (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, cliente TEXT, fecha TEXT);
CREATE TABLE pagosentregas (tipo TEXT, empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, moneda INTEGER, total TEXT, cotizacion REAL, tarjetacodigo TEXT, bancocodigo TEXT, cuentacodigo TEXT, numeromov INTEGER, fecha TEXT);
CREATE TABLE movstock (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, emitido INTEGER, fecha TEXT, origen INTEGER, destino INTEGER, doblestock INTEGER, envase INTEGER);
CREATE TABLE movstockrenglones (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, articulo TEXT, cantidad REAL);
CREATE TABLE movstocklotes (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, renglon INTEGER, lote TEXT, pallet TEXT, cantidad REAL);
CREATE TABLE movcaja (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, fecha TEXT, rubro INTEGER, moneda INTEGER, importe TEXT);
-- fecha: ingreso en el móvil; fechacheque: la del cheque
CREATE TABLE cheques (empresa INTEGER, movi TEXT, seriemov TEXT, numeromov INTEGER, cliente TEXT, fecha TEXT, numerocheque TEXT, banco TEXT, importe TEXT, moneda INTEGER, fechacheque TEXT);
-- fecha: inicio; fechafin NULL: visita temporizada en curso
CREATE TABLE visitas (id INTEGER PRIMARY KEY AUTOINCREMENT, cliente TEXT, tipo INTEGER, fecha TEXT, fechafin TEXT);
-- estado 0: aceptado por la central, 1: enviado sin aceptar, 2: la central no lo tiene; fechaintento: último envío
CREATE TABLE documentossincronizados (empresa INTEGER, correlativo TEXT, serie TEXT, numero INTEGER, estado INTEGER, emitido INTEGER, fechaintento TEXT);
