-- Stand-in for the SQL Server database of the company's .NET "AndroidImportService" (the ERP data).
-- stubs/import_service.py makes one SQLite file per database name from this script. Its tables are
-- the ones the device's company database holds (MovLeituras: one row per meter), so tests may load
-- it into a company database directly. Dates are "yyyy-MM-dd", relative to today.
CREATE TABLE ParamGeral (NomeEmpresa TEXT, CasaDecQuant INTEGER);
CREATE TABLE MovLeituras (NumRegisto INTEGER PRIMARY KEY, Identificador TEXT, Cliente INTEGER, ClienteDescricao TEXT,
	ProdutoDescricao TEXT, AgrupamentoDescricao TEXT, Morada TEXT, Localidade TEXT, UltData TEXT, UltLeitura REAL,
	Minimo REAL, Maximo REAL, NumContagens INTEGER);
CREATE TABLE ItinerarioLeituras (NumRegisto INTEGER PRIMARY KEY, Utilizador TEXT, UtilizadorNome TEXT, Identificador TEXT, Ordem INTEGER);
CREATE TABLE MovLeiturasHist (NumRegisto INTEGER PRIMARY KEY, Identificador TEXT, Leitura REAL, Data TEXT, Estimativa TEXT,
	Faturado TEXT, TipoFAC TEXT, NumeroFAC TEXT, DataFAC TEXT, RegistoServer INTEGER, Guid TEXT);

INSERT INTO ParamGeral VALUES ('Águas de Vila Seca, E.M.', 2);

INSERT INTO MovLeituras (Identificador, Cliente, ClienteDescricao, ProdutoDescricao, AgrupamentoDescricao, Morada, Localidade, UltData, UltLeitura, Minimo, Maximo, NumContagens) VALUES
('CT1001', 1001, 'António Ferreira Lopes', 'Água Doméstica', 'Zona Norte', 'Rua da Igreja, 12', 'São Martinho', date('now','-10 days'), 1207.5, 1, 30, 3),
('CT1002', 1002, 'Beatriz Sousa Carvalho', 'Água Doméstica', 'Zona Norte', 'Travessa das Flores, 3', 'São Martinho', date('now','-10 days'), 549, 1, 30, 3),
('CT1003', 1003, 'Café Central, Lda.', 'Água Comercial', 'Zona Centro', 'Praça da República, 5', 'Vila Seca', date('now','-17 days'), 8802, 5, 120, 2),
('CT1004', 1003, 'Café Central, Lda.', 'Água Comercial', 'Zona Centro', 'Praça da República, 5 - Esplanada', 'Vila Seca', date('now','-17 days'), 2251, 5, 120, 2),
('CT1005', 1004, 'Junta de Freguesia de Quintã', 'Água Institucional', 'Zona Sul', 'Largo do Rossio, s/n', 'Quintã', date('now','-6 days'), 15410, 10, 200, 3),
('CT1006', 1004, 'Junta de Freguesia de Quintã', 'Rega', 'Zona Sul', 'Campo de Futebol, Rua Nova', 'Quintã', date('now','-6 days'), 362, 0, 0, 3),
('CT1007', 1005, 'Manuel Rodrigues Pinto', 'Água Doméstica', 'Zona Sul', 'Rua do Moinho, 27', 'Quintã', '', 0, 1, 30, 0);

INSERT INTO MovLeiturasHist (Identificador, Leitura, Data, Estimativa, Faturado, TipoFAC, NumeroFAC, DataFAC, RegistoServer, Guid) VALUES
('CT1001', 1180, date('now','-40 days'), 'N', 'S', 'FT', 'FT A/1523', date('now','-35 days'), 1, 'seed-0001'),
('CT1001', 1195, date('now','-24 days'), 'N', 'N', '', '', '', 1, 'seed-0002'),
('CT1001', 1207.5, date('now','-10 days'), 'N', 'N', '', '', '', 1, 'seed-0003'),
('CT1002', 532, date('now','-40 days'), 'N', 'S', 'FT', 'FT A/1524', date('now','-35 days'), 1, 'seed-0004'),
('CT1002', 540, date('now','-24 days'), 'N', 'N', '', '', '', 1, 'seed-0005'),
('CT1002', 549, date('now','-10 days'), 'N', 'N', '', '', '', 1, 'seed-0006'),
('CT1003', 8740, date('now','-38 days'), 'N', 'S', 'FT', 'FT A/1530', date('now','-35 days'), 1, 'seed-0007'),
('CT1003', 8802, date('now','-17 days'), 'N', 'N', '', '', '', 1, 'seed-0008'),
('CT1004', 2210, date('now','-38 days'), 'N', 'S', 'FT', 'FT A/1530', date('now','-35 days'), 1, 'seed-0009'),
('CT1004', 2251, date('now','-17 days'), 'N', 'N', '', '', '', 1, 'seed-0010'),
('CT1005', 15320, date('now','-45 days'), 'N', 'S', 'FT', 'FT A/1511', date('now','-42 days'), 1, 'seed-0011'),
('CT1005', 15388, date('now','-20 days'), 'N', 'N', '', '', '', 1, 'seed-0012'),
('CT1005', 15410, date('now','-6 days'), 'N', 'N', '', '', '', 1, 'seed-0013'),
('CT1006', 310, date('now','-45 days'), 'N', 'S', 'FT', 'FT A/1511', date('now','-42 days'), 1, 'seed-0014'),
('CT1006', 355, date('now','-20 days'), 'S', 'N', '', '', '', 1, 'seed-0015'),
('CT1006', 362, date('now','-6 days'), 'N', 'N', '', '', '', 1, 'seed-0016');

INSERT INTO ItinerarioLeituras (Utilizador, UtilizadorNome, Identificador, Ordem) VALUES
('USER1', 'João Martins', 'CT1001', 1), ('USER1', 'João Martins', 'CT1002', 2),
('USER1', 'João Martins', 'CT1003', 3), ('USER1', 'João Martins', 'CT1004', 4),
('USER2', 'Ana Costa', 'CT1005', 1), ('USER2', 'Ana Costa', 'CT1006', 2), ('USER2', 'Ana Costa', 'CT1007', 3);
