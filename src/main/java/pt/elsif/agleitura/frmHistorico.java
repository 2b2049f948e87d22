/*
 * Lists stored meter-reading history rows (MovLeiturasHist joined to MovLeituras on
 * Identificador), lets the user filter them and deletes a selected row that has not yet gone to
 * the server. onCreate wires everything. The base query is kept in m_sql. The filter button adds a
 * WHERE clause built from the three inputs and reloads the list. The delete button removes the
 * selected Guid from two separate databases, then clicks the filter button, so the list shows the
 * deletion with the current filters still applied.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class frmHistorico extends Activity {

    /**
     * Holds the activity so the anonymous listeners can build alerts and database helpers with it.
     */
    Context m_ctx;
    /**
     * The base SELECT with no WHERE or ORDER BY. It is assigned near the end of onCreate and
     * reused by every filter click.
     */
    String m_sql="";

    //region ===== SmartComponents =====
    Edata edatData;
    ListViewManager m_lvwLista;
    ETextBox txtContador, txtCliente;
    //endregion

    Button butFiltrar, butEliminar, butFechar;
    TextView txtTitulo;

    //region ===== Intent =====
    public static Intent GetBaseIntent(Context ctx){
        Intent i = new Intent(ctx, frmHistorico.class);
        // An empty Bundle is attached so the intent always carries an extras bundle, even when the
        // caller adds nothing.
        i.putExtras(new Bundle());
        return i;
    }
    //endregion

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ctx = this;
        setTitle("Histórico de Lançamentos");
        setContentView(R.layout.frmhistorico);

        //region ===== Obter o Intent =====
        getIntent().getExtras();
        //endregion

        //region ===== Inicializar variáveis =====
        edatData = findViewById(R.id.frmHistorico_edatData);
        txtCliente = findViewById(R.id.frmHistorico_txtCliente);
        txtContador = findViewById(R.id.frmHistorico_txtContador);
        butFiltrar = findViewById(R.id.frmHistorico_butFiltrar);
        butFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Where 1=1" lets every condition start with " and", whichever inputs are filled.
                // For example, Contador O'B with the other inputs empty gives: Where 1=1  and
                // MovLeiturasHist.Identificador Like '%O''B%', then the Order By.
                String sql = " Where 1=1 ";
                // As plicas são duplicadas para que o texto introduzido não altere a instrução SQL
                if (txtContador.getText().toString().length()>0){
                    sql+= " and MovLeiturasHist.Identificador Like '%" + txtContador.getText().toString().replace("'", "''") + "%'";
                }
                if (txtCliente.getText().toString().length()>0){
                    sql+= " and MovLeituras.ClienteDescricao Like '%" + txtCliente.getText().toString().replace("'", "''") + "%'";
                }
                // The date is matched exactly, not with Like. ifnull turns a null Data into '',
                // which never equals a non-empty date string.
                if (edatData._getDataAMD().length()>0){
                    sql+= " and ifnull(MovLeiturasHist.Data,'')='" + edatData._getDataAMD() + "'";
                }
                // m_lvwLista and m_sql are assigned later in onCreate. This runs only on a click,
                // after both are set.
                m_lvwLista._setSQLStatement(m_sql + sql + " Order By MovLeiturasHist.Data Desc");
                m_lvwLista._Load();
            }
        });
        txtTitulo = findViewById(R.id.frmHistorico_txtTitulo);
        txtTitulo.setText("Histórico de leituras dos últimos " + String.valueOf(MainMod.config_NumDiasMovsAnt) + " dias.");
        butEliminar = findViewById(R.id.frmHistorico_butEliminar);
        butEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list there is no record to read, so nothing happens.
                if (m_lvwLista._getRecordCount() == 0){return;}
                // Both deletes below match on this Guid. It is captured as final so the
                // confirmation listener can use it after this method returns.
                final String guid= m_lvwLista._getStringColumnValue("Guid");
                int i = m_lvwLista._getSelectedRecordIndex();
                // RegistoServer comes from ifnull(...,0) in the query. A row with no value
                // therefore reads "0" and can be deleted; only "1" blocks it.
                String RegistoServer=m_lvwLista._getStringColumnValue(i, "RegistoServer");
                if (RegistoServer.equals("1")){ // Não pode eliminar registos já enviados para o servidor
                    new Alert(m_ctx).ShowInfoAlert("Atenção!", "Não pode eliminar recolhas que tenham já sido enviadas para o servidor", "OK").show();
                    return;
                }
                Alert alert = new Alert(m_ctx);
                alert.Show2ButtonAlert("Eliminar","Confirma a eliminação da recolha selecionada?", "Sim", "Não").show();
                // The listener is attached after show() and runs when the user answers. Only
                // button value 1 goes on to delete; any other answer leaves both tables untouched.
                alert.setOnRetAlertListener(new Alert.RetAlertListener() {
                    @Override
                    public void RetAlert(Context ctx, int button, String tag, String retorno, String label) {
                        if (button==1){

                            String[] _params ={guid}; // Cria um array com os parâmetros a passar (serve para evitar que o utilizador coloque instruções SQL)
                            //region ===== Eliminar em MovLeituras =====
                            DB_Transf dbTransf = new DB_Transf(m_ctx, MainMod.DB_TransfName);
                            dbTransf.open();
                            try{
                                dbTransf.Database().execSQL("Delete from MovLeituras Where Guid=?", _params);
                            }catch (android.database.SQLException e) {
                                new Alert(m_ctx).ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
                            }

                            dbTransf.close();
                            //endregion

                            //region ===== Eliminar em MovLeiturasHist =====

                            DB_Empresa dbHist = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
                            dbHist.open();
                            try{
                                dbHist.Database().execSQL("Delete from MovLeiturasHist Where Guid=?", _params);
                            }catch (net.sqlcipher.SQLException e) {
                                new Alert(m_ctx).ShowInfoAlert("Atenção!", e.getMessage(), "OK").show();
                            }

                            dbHist.close();


                            // Reloads through the filter handler so the current filter inputs stay
                            // applied. That path orders by Data Desc only, without the NumRegisto
                            // tiebreak used on the first load.
                            butFiltrar.performClick();
                            //endregion
                        }
                    }
                });

            }
        });
        butFechar = findViewById(R.id.frmHistorico_butFechar);
        butFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The click listeners above read this field, so it must be assigned before any click can
        // happen. Here it is assigned within onCreate.
        m_lvwLista = findViewById(R.id.frmHistorico_lvwLista);
        //region ===== Configuração do ListView =====
        m_lvwLista._setCabHeight(50);
        m_lvwLista._setTextSize(20);
        m_lvwLista._setRowHeight(50);
        ListViewColumn lvwLista_cData = new ListViewColumn("Data", "Data", 140, 0, 1,"",0);
        m_lvwLista._addColumn(lvwLista_cData);
        ListViewColumn lvwLista_cIdentificador = new ListViewColumn("Identificador", "Contador", 230, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cIdentificador);
        ListViewColumn lvwLista_cLeitura= new ListViewColumn("Leitura", "Leitura", 150, 1, 2,"",MainMod.ParamGeral_CasaDecQuant);
        lvwLista_cLeitura.paddingRight=20;
        m_lvwLista._addColumn(lvwLista_cLeitura);
        ListViewColumn lvwLista_cClienteDescricao = new ListViewColumn("ClienteDescricao", "Cliente", 300, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cClienteDescricao);
        ListViewColumn lvwLista_cMorada = new ListViewColumn("Morada", "Morada", 300, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cMorada);
        ListViewColumn lvwLista_cEstimativa = new ListViewColumn("Estimativa", "Estimativa", 120, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cEstimativa);
        ListViewColumn lvwLista_cFaturado = new ListViewColumn("Faturado", "Faturado", 120, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cFaturado);
        ListViewColumn lvwLista_cTipoFAC = new ListViewColumn("TipoFAC", "Tipo F.", 80, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cTipoFAC);
        ListViewColumn lvwLista_cNumeroFAC = new ListViewColumn("NumeroFAC", "Numero F.", 120, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cNumeroFAC);
        ListViewColumn lvwLista_cDataFAC = new ListViewColumn("DataFAC", "Data F.", 120, 0, 1,"",0);
        m_lvwLista._addColumn(lvwLista_cDataFAC);
        // The displayed value is mapped through MainMod.Lista_SimNao. The delete check reads the
        // raw column value through _getStringColumnValue.
        ListViewColumn lvwLista_cRegistoServer = new ListViewColumn("RegistoServer", "Reg.Hist", 120, 0, 3,MainMod.Lista_SimNao,0);
        m_lvwLista._addColumn(lvwLista_cRegistoServer);
        // These two columns have empty captions and 0 where the visible columns give a size. They
        // keep NumRegisto and Guid in each row, for the record ID and for the delete handler.
        ListViewColumn lvwLista_cNumRegisto = new ListViewColumn("NumRegisto", "", 0, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cNumRegisto);
        ListViewColumn lvwLista_cGuid = new ListViewColumn("Guid", "", 0, 0, 0,"",0);
        m_lvwLista._addColumn(lvwLista_cGuid);
        m_lvwLista._setBackColor(getResources().getColor(R.color.lightgrey_lesstransp));
        m_lvwLista._setTextcolor(getResources().getColor(R.color.black));
        m_lvwLista._setPermanentSelector(true);
        m_lvwLista._setSorted(true);
        m_lvwLista._setCheckBoxes(false);
        // NumRegisto is unique per history row, so it identifies records even when several share a
        // date or contador.
        m_lvwLista._setFieldForRecordID("NumRegisto");
        m_lvwLista._setSortkey("Data");
        m_lvwLista.setOnListClickListener(new ListViewManager.onListClickListener() {
            @Override
            public void onListClick(int recordID, long selectedItem) {
            }
        });

        //endregion
        m_lvwLista._setDbName(MainMod.DB_EmpresaName);
        // Because of the inner join, history rows whose Identificador has no match in MovLeituras
        // are not listed. The ifnull defaults give '' for text, 0 for Leitura and RegistoServer,
        // and 'N' for Estimativa and Faturado. Every output column is aliased to the name the list
        // columns use.
        m_sql =  " Select MovLeiturasHist.NumRegisto as NumRegisto, ifnull(MovLeiturasHist.Guid,'') as Guid, " +
                " ifnull(MovLeiturasHist.Data,'') as Data, " +
                "ifnull(MovLeiturasHist.Identificador, '') as Identificador, " +
                "ifnull(MovLeiturasHist.Leitura,0) as Leitura, " +
                "ifnull(MovLeituras.Morada,'') as Morada, " +
                "ifnull(MovLeiturasHist.Estimativa,'N') as Estimativa, " +
                "ifnull(MovLeituras.ClienteDescricao,'') as ClienteDescricao, " +
                "ifnull(MovLeiturasHist.Faturado,'N') as Faturado, " +
                "ifnull(MovLeiturasHist.TipoFAC,'') as TipoFAC, " +
                "ifnull(MovLeiturasHist.NumeroFAC,'') as NumeroFAC, " +
                "ifnull(MovLeiturasHist.DataFAC, '') as DataFAC, " +
                "ifnull(MovLeiturasHist.RegistoServer,0) as RegistoServer " +
                "from MovLeiturasHist Inner Join MovLeituras on MovLeituras.Identificador=MovLeiturasHist.Identificador";
        // The first load adds NumRegisto Desc so rows on the same date show the most recently
        // numbered first.
        m_lvwLista._setSQLStatement(m_sql + " Order By MovLeiturasHist.Data Desc, MovLeiturasHist.NumRegisto Desc ");
        m_lvwLista._Load();
        m_lvwLista.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener() {
            @Override
            public void onLoadFinished(int recnum) {
                // After a load that returns at least one record, the first row is selected, so the
                // delete button has a selected record to read. This listener is registered after
                // the first _Load call.
                if (recnum>0){
                    m_lvwLista._setSelectedItemIndex(0);
                }
            }
        });

        //endregion

    }
}
