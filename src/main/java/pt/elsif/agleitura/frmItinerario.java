/*
 * Lets the user build a personal reading itinerary: the upper list shows MovLeituras meters that
 * have no ItinerarioLeituras row for the configured user, and the lower list shows that user's
 * itinerary in Ordem order. Loading is chained: LoadContadores fills the meter list, its
 * load-finished handler reloads the itinerary, and the itinerary handler restores the selection
 * or, on the first empty load, starts VerificaCopia. The insert, remove and up/down buttons each
 * start a GravaOrdenacoes task that writes to both the company and transfer databases. That task
 * then records which Identificador to reselect and calls LoadContadores, which restarts the chain.
 * mLoadingItinerario covers the gap between the two loads so that edit clicks are ignored while
 * the itinerary rows are being replaced.
 */
package pt.elsif.agleitura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Activity holding the two lists; database work runs in the inner AsyncTasks, and their callbacks
 * update the shared selection fields on the UI thread.
 */
public class frmItinerario extends Activity {
    private ListViewManager lvwContadores;
    private ListViewManager lvwItinerario;
    private Button butPesq;
    private ETextBox txtPesq;
    private Button butInserir;
    private Button butRemover;
    private Button butAcima;
    private Button butAbaixo;
    /**
     * Cleared the first time the itinerary loads empty, so VerificaCopia runs at most once per
     * activity instance; later empty loads take the normal reselection branch.
     */
    private boolean mFirstLoad = true;
    /**
     * Identificador to reselect in the meter list after the next reload; set after a removal and
     * cleared before every save result is applied.
     */
    private String mRecSel_IDContador = "";
    /**
     * Identificador to reselect in the itinerary list after the next reload; set after an insert
     * or a swap.
     */
    private String mRecSel_IDItinerario = "";
    /**
     * True from the moment the meter list finishes loading until the itinerary list finishes, so
     * the remove and move buttons return silently instead of reading rows that are about to be
     * replaced.
     */
    private boolean mLoadingItinerario = false;

    Context m_ctx;

    /**
     * Builds the intent that opens this screen, with an empty extras bundle attached.
     */
    public static Intent GetBaseIntent(Context ctx){
        Intent it = new Intent(ctx,frmItinerario.class);
        it.putExtras(new Bundle());
        return it;
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Kept for the inner tasks and listeners, which need the activity as context for dialogs,
        // toasts and database helpers.
        m_ctx = this;
        setTitle("Definição de Itinerários");
        setContentView(R.layout.frmitinerario);

        lvwContadores = (ListViewManager) findViewById(R.id.lvwContadores);
        lvwItinerario = (ListViewManager) findViewById(R.id.lvwItinerario);
        butPesq = (Button) findViewById(R.id.butPesq);
        txtPesq = (ETextBox)findViewById(R.id.txtPesq);
        butInserir = (Button)findViewById(R.id.butInserir);
        butRemover = (Button)findViewById(R.id.butRemover);
        butAcima = (Button)findViewById(R.id.butAcima);
        butAbaixo = (Button)findViewById(R.id.butAbaixo);

        lvwContadores._setTextSize(15);
        lvwContadores._setCabHeight(24);
        lvwContadores._setTextBoldOnSelect(true);
        lvwContadores._setHideSelection(false);
        lvwContadores._addColumn(new ListViewColumn("Identificador","Contador",120,0,0,"",0,3,3));
        lvwContadores._addColumn(new ListViewColumn("Morada","Morada",200,0,0,"",0,3,3));
        lvwContadores._addColumn(new ListViewColumn("ClienteDescricao","Cliente",300,0,0,"",0,3,3));
        lvwContadores._setDbName(MainMod.DB_EmpresaName);
        lvwContadores._setSorted(true);
        lvwContadores._setSQLWherePars(new String[0]);
        lvwContadores._setBackColor(getResources().getColor(R.color.lightgrey_lesstransp));
        lvwContadores._setTextcolor(getResources().getColor(R.color.black));
        lvwContadores._setPermanentSelector(true);

        lvwItinerario._setCabHeight(24);
        lvwItinerario._setTextSize(15);
        lvwItinerario._setTextBoldOnSelect(true);
        lvwContadores._setHideSelection(false);
        lvwItinerario._addColumn(new ListViewColumn("Identificador","Contador",120,0,0,"",0,3,3));
        lvwItinerario._addColumn(new ListViewColumn("Morada","Morada",200,0,0,"",0,3,3));
        lvwItinerario._addColumn(new ListViewColumn("ClienteDescricao","Cliente",300,0,0,"",0,3,3));
        // Ordem is loaded because the insert and move handlers read each row's position from it
        // with _getIntColumnValue.
        lvwItinerario._addColumn(new ListViewColumn("Ordem","Ordem",0,0,4,"",0,true));
        // The join on Identificador gives each itinerary row its meter's address and client;
        // sorting is switched off below so the list keeps this Ordem order.
        String Consulta = "Select ItinerarioLeituras.NumRegisto, ItinerarioLeituras.Identificador, MovLeituras.Morada, " +
                "MovLeituras.Localidade, MovLeituras.ClienteDescricao, ItinerarioLeituras.Ordem From ItinerarioLeituras " +
                " Inner Join MovLeituras on MovLeituras.Identificador = ItinerarioLeituras.Identificador " +
                "Where ItinerarioLeituras.Utilizador='" + MainMod.config_Utilizaor + "' Order By ItinerarioLeituras.Ordem";
        lvwItinerario._setDbName(MainMod.DB_EmpresaName);
        lvwItinerario._setSQLStatement(Consulta);
        lvwItinerario._setSorted(false);
        lvwItinerario._setSQLWherePars(new String[0]);
        lvwItinerario._setBackColor(getResources().getColor(R.color.lightgrey_lesstransp));
        lvwItinerario._setTextcolor(getResources().getColor(R.color.black));
        lvwItinerario._setPermanentSelector(true);

        // Last step of the load chain, called after the meter list's handler starts this list's
        // load.
        lvwItinerario.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
            @Override
            public void onLoadFinished(int recCount) {
                // Verifica se existe qualquer registo, e deve ser a primeira vez que é chamado
                if (recCount == 0 && mFirstLoad == true ) {
                    if (mFirstLoad) {
                        // The flag is cleared before the task starts, so the reload that
                        // VerificaCopia triggers cannot start a second check even if the itinerary
                        // is still empty.
                        mFirstLoad = false;
                        mLoadingItinerario = false;
                        // VerificaCopia ends by reloading the meter list, either directly or after
                        // the copy dialog, and that reload reloads this list again.
                        VerificaCopia Ver = new VerificaCopia();
                        Ver.execute();
                    }
                }
                else {
                    // Verifica se há qualquer registo seleccionado
                    if (!mRecSel_IDItinerario.trim().isEmpty()) {
                        // Existe estamos lá para encontrar o seleccionado
                        for(int i=0; i<lvwItinerario._getRecordCount();i++) {
                            // Matching is done by Identificador rather than by index, because an
                            // insert, removal or swap shifts row positions; if no row matches, no
                            // selection is set here.
                            if (lvwItinerario._getStringColumnValue(i,"Identificador").equals(mRecSel_IDItinerario)) {
                                lvwItinerario._setSelectedRecordIndex(i);
                                break;
                            }
                        }
                    }
                    // Only this branch clears the flag; on the first empty load it is cleared
                    // before the copy check instead.
                    mLoadingItinerario = false;
                }
            }
        });


        // Manager de Contadores
        lvwContadores.setOnLoadFinishedListener(new ListViewManager.onLoadFinishedListener(){
            @Override
            public void onLoadFinished(int recCount) {
                // Verifica se há qualquer registo seleccionado
                if (!mRecSel_IDContador.trim().isEmpty()) {
                    // Existe estamos lá para encontrar o seleccionado
                    for(int i=0; i<lvwContadores._getRecordCount();i++) {
                        // Restores the meter highlighted after a removal, found by Identificador
                        // because reloading changes the row positions.
                        if (lvwContadores._getStringColumnValue(i,"Identificador").equals(mRecSel_IDContador)) {
                            lvwContadores._setSelectedRecordIndex(i);
                            break;
                        }
                    }
                }
                // Raised before the itinerary reload so that the edit buttons ignore clicks until
                // the itinerary handler clears it; every meter reload therefore also refreshes the
                // itinerary.
                mLoadingItinerario = true;
                lvwItinerario._Load();
            }
        });

        // Starts the chain: meters, then itinerary, then the copy check if the first itinerary
        // load is empty.
        LoadContadores();


        butInserir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the selected meter. If an itinerary row is selected, the new entry goes
                // right after it; otherwise mOrdemDestino stays 0 and the task appends after the
                // highest Ordem.
                if (lvwContadores._getRecordCount() == 0)
                    Toast.makeText(m_ctx,"Não existem registos para adicionar!",Toast.LENGTH_LONG).show();
                else if (lvwContadores._getSelectedRecordIndex() == -1)
                    Toast.makeText(m_ctx,"Não seleccionou qualquer registo!",Toast.LENGTH_LONG).show();
                else if (lvwContadores._getRecordCount() > 0) {
                    String mIdContador = lvwContadores._getStringColumnValue("Identificador");
                    int mOrdemDestino = 0;

                    if (lvwItinerario._getRecordCount()>0 && lvwItinerario._getSelectedRecordIndex() != -1) {
                        // Example: the selected itinerary row has Ordem 3, so the task shifts the
                        // rows with Ordem 4 and up by one and inserts the meter at 4.
                        mOrdemDestino = lvwItinerario._getIntColumnValue("Ordem");
                    }
                    GravaOrdenacoes Ordena = new GravaOrdenacoes("I",mIdContador,mOrdemDestino,"",0);
                    Ordena.execute();
                }

            }
        });


        butRemover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lvwItinerario._getRecordCount() == 0)
                    Toast.makeText(m_ctx,"Não existem registos para remover!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getSelectedRecordIndex() == -1)
                    Toast.makeText(m_ctx,"Não seleccionou qualquer registo!",Toast.LENGTH_LONG).show();
                else if (mLoadingItinerario)
                    return;
                else if (lvwItinerario._getRecordCount() > 0) {
                    // Only the itinerary row is deleted and the other rows keep their Ordem
                    // values; the meter reappears in the upper list because that query excludes
                    // only meters that have itinerary rows.
                    String mIdContador = lvwItinerario._getStringColumnValue("Identificador");

                    GravaOrdenacoes Ordena = new GravaOrdenacoes("E",mIdContador,0,"",0);
                    Ordena.execute();
                }
            }
        });

        butAbaixo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, so the last-row test comes before the -1 test; with no
                // selection, -1 cannot equal count-1 here because count is at least 2.
                if (lvwItinerario._getRecordCount() == 0)
                    Toast.makeText(m_ctx,"Não existem registos para mover!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getRecordCount() == 1)
                    Toast.makeText(m_ctx,"Só existe um registo!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getSelectedRecordIndex() == lvwItinerario._getRecordCount()-1)
                    Toast.makeText(m_ctx,"Chegou ao fim da lista!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getSelectedRecordIndex() == -1)
                    Toast.makeText(m_ctx,"Não seleccionou qualquer registo!",Toast.LENGTH_LONG).show();
                else if (mLoadingItinerario)
                    return;
                else if (lvwItinerario._getRecordCount() > 0) {
                    // Swaps with the next row. Example: index 2 has Ordem 3 and index 3 has Ordem
                    // 4, so the selected meter is saved with 4 and its neighbour with 3.
                    int mSourcePos = lvwItinerario._getSelectedRecordIndex();
                    int mTargetPos = lvwItinerario._getSelectedRecordIndex()+1;

                    String mIdContadorOrigem = lvwItinerario._getStringColumnValue(mSourcePos,"Identificador");
                    String mIdContadorDestino = lvwItinerario._getStringColumnValue(mTargetPos,"Identificador");

                    int mOrdemOrigem = lvwItinerario._getIntColumnValue(mSourcePos,"Ordem");
                    int mOrdemDestino = lvwItinerario._getIntColumnValue(mTargetPos,"Ordem");

                    // Operation D passes the selected meter with its neighbour's Ordem and the
                    // neighbour with the selected meter's Ordem, so the task exchanges the two
                    // stored values.
                    GravaOrdenacoes Ordena = new GravaOrdenacoes("D",mIdContadorOrigem,mOrdemDestino,mIdContadorDestino,mOrdemOrigem);
                      Ordena.execute();
                }
            }
        });

        butAcima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lvwItinerario._getRecordCount() == 0)
                    Toast.makeText(m_ctx,"Não existem registos para mover!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getRecordCount() == 1)
                    Toast.makeText(m_ctx,"Só existe um registo!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getSelectedRecordIndex() == 0)
                    Toast.makeText(m_ctx,"Chegou ao início da lista!",Toast.LENGTH_LONG).show();
                else if (lvwItinerario._getSelectedRecordIndex() == -1) {
                    Toast.makeText(m_ctx, "Não seleccionou qualquer registo!", Toast.LENGTH_LONG).show();
                }
                else if (mLoadingItinerario)
                    return;
                else if (lvwItinerario._getRecordCount() > 0) {
                    int mSourcePos = lvwItinerario._getSelectedRecordIndex();
                    // Same swap as moving down but with the previous row; for example, index 1
                    // with Ordem 2 and index 0 with Ordem 1 exchange values to become 1 and 2.
                    int mTargetPos = lvwItinerario._getSelectedRecordIndex()-1;

                    String mIdContadorOrigem = lvwItinerario._getStringColumnValue(mSourcePos,"Identificador");
                    String mIdContadorDestino = lvwItinerario._getStringColumnValue(mTargetPos,"Identificador");

                    int mOrdemOrigem = lvwItinerario._getIntColumnValue(mSourcePos,"Ordem");
                    int mOrdemDestino = lvwItinerario._getIntColumnValue(mTargetPos,"Ordem");

                    GravaOrdenacoes Ordena = new GravaOrdenacoes("D",mIdContadorOrigem,mOrdemDestino,mIdContadorDestino,mOrdemOrigem);
                    Ordena.execute();
                }

            }
        });

        // Search rebuilds only the meter query, but the itinerary also reloads through the load
        // chain.
        butPesq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadContadores();
            }
        });
    }

    /**
     * Lists only meters with no ItinerarioLeituras row for the configured user, so a meter already
     * in the itinerary is not offered again.
     */
    private void LoadContadores() {
        String Consulta = "Select MovLeituras.NumRegisto, MovLeituras.Identificador, MovLeituras.Morada, MovLeituras.Localidade, MovLeituras.ClienteDescricao from MovLeituras " +
                "Where (Select count(numregisto) from ItinerarioLeituras Where ItinerarioLeituras.Identificador = MovLeituras.Identificador " +
                "and ItinerarioLeituras.Utilizador='" + MainMod.config_Utilizaor + "')=0 ";
        String[] Pars = new String[0];

        if (txtPesq.getText().toString().trim().length() > 0 ) {
                // O texto de pesquisa é passado como parâmetro
                String Pesq = "%" + txtPesq.getText().toString() + "%";
                // Example: typing Rua binds %Rua% to all four placeholders, matching the
                // identifier, address, locality or client name.
                Consulta += " and (MovLeituras.Identificador Like ? or MovLeituras.Morada Like ? " +
                "or MovLeituras.Localidade Like ? or MovLeituras.ClienteDescricao Like ? ) ";
                Pars = new String[]{Pesq, Pesq, Pesq, Pesq};
        }
        // Both the statement and the parameters are replaced on each call, so clearing the search
        // restores the full list with an empty parameter array.
        lvwContadores._setSQLStatement(Consulta);
        lvwContadores._setSQLWherePars(Pars);
        lvwContadores._Load();
    }

    private class GravaOrdenacoes extends AsyncTask<Void,Void,Boolean> {

        private String m_errormsg = "";
        private String mOperacao = "";
        private String mIdContador = "";
        private int mOrdemDestino = 0;
        private int mNumRegGravado = 0;
        private String mIDContadorUpDown = "";
        private int mOrdemUpDown = 0;

        ProgressDialog pgGrava;


        public GravaOrdenacoes(String Operacao, String IdContador, int OrdemDestino, String IDContadorUpDown, int OrdemUpDown) {
            super();
            mOperacao = Operacao;
            mIdContador = IdContador;
            mOrdemDestino = OrdemDestino;
            mIDContadorUpDown = IDContadorUpDown;
            mOrdemUpDown = OrdemUpDown;
            // The progress dialog is shown in the constructor, which the button handlers call on
            // the UI thread, and it is dismissed in onPostExecute.
            pgGrava = ProgressDialog.show(m_ctx,"Aguarde por favor","Guardando Ordenação",true,false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            super.onPostExecute(resultado);
            pgGrava.dismiss();
            // Both targets are cleared first so that only the one matching this operation is
            // reselected; on failure, neither list restores a selection.
            mRecSel_IDContador = "";
            mRecSel_IDItinerario = "";
            if (resultado) {
                if (mOperacao.equals("I")) {
                    mRecSel_IDItinerario = mIdContador;
                }
                else if (mOperacao.equals("E"))
                    mRecSel_IDContador = mIdContador;
                else
                    mRecSel_IDItinerario = mIdContador;

                // Reloading the meters also reloads the itinerary through the load-finished chain.
                LoadContadores();
            }
            else {
                Alert alert = new Alert(m_ctx);
                alert.ShowInfoAlert("Atenção","Ocorreu um erro ao tentar gravar a ordenação." + "\n" + m_errormsg,"OK").show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;

            DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            DB_Transf dbTransf = new DB_Transf(m_ctx, MainMod.DB_TransfName);
            try {
                dbEmpresa.open();
                dbTransf.open();

                // The default position is just after the selected row's Ordem; it is replaced
                // below when the entry is appended.
                int lastIndice = mOrdemDestino + 1;

                if (mOperacao.equals("I")) {
                    // Inserir novo registo
                    if (mOrdemDestino == 0) {
                        // Appends at the highest Ordem for this user plus one; for example, with
                        // rows at 1 to 5 the new entry gets 6, and with no rows it gets 1.
                        Cursor cursor = dbEmpresa.Database().rawQuery("Select IfNull(Ordem,0) as Ordem from ItinerarioLeituras Where Utilizador=? ORder By Ordem Desc Limit 1 ",
                                new String[]{MainMod.config_Utilizaor});
                        if (cursor.moveToNext()) {
                            lastIndice = cursor.getInt(cursor.getColumnIndex("Ordem")) + 1;
                        }
                        else
                            lastIndice = 1;
                        cursor.close();
                    }
                    else {
                        // Opens a gap after the selected row by moving every later row down one
                        // position in both databases; the insert below then fills Ordem
                        // mOrdemDestino + 1.
                        String Instrucao = "Update ItinerarioLeituras Set Ordem = Ordem + 1 " +
                                " Where Utilizador='" + MainMod.config_Utilizaor + "' and Ordem > " +
                                String.valueOf(mOrdemDestino);
                        dbEmpresa.Database().execSQL(Instrucao);
                        dbTransf.Database().execSQL(Instrucao);
                    }

                    ContentValues vals = new ContentValues();
                    vals.put("Utilizador",MainMod.config_Utilizaor);
                    vals.put("Identificador",mIdContador);
                    vals.put("Ordem",lastIndice);

                    // insertOrThrow raises on failure, which the catch turns into a false result
                    // and an error alert.
                    mNumRegGravado = (int)dbEmpresa.Database().insertOrThrow("ItinerarioLeituras","",vals);
                    // Grava tb na da transferencia
                    dbTransf.Database().insertOrThrow("ItinerarioLeituras","",vals);
                }
                else if (mOperacao.equals("E")) {
                    // Eliminar
                    dbEmpresa.Database().delete("ItinerarioLeituras","Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIdContador});
                    dbTransf.Database().delete("ItinerarioLeituras","Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIdContador});
                }
                else if (mOperacao.equals("U") || mOperacao.equals("D")) {
                    // Actualizar a ordenação
                    ContentValues vals = new ContentValues();
                    vals.put("Ordem",mOrdemDestino);
                    // Each update matches by user and Identificador, so it changes that user's row
                    // for one meter in the given database.
                    dbEmpresa.Database().update("ItinerarioLeituras",vals,"Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIdContador});
                    dbTransf.Database().update("ItinerarioLeituras",vals,"Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIdContador});
                    // Actualiza a ordenação do registo trocado
                    vals = new ContentValues();
                    vals.put("Ordem",mOrdemUpDown);
                    dbEmpresa.Database().update("ItinerarioLeituras",vals,"Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIDContadorUpDown});
                    dbTransf.Database().update("ItinerarioLeituras",vals,"Utilizador=? and Identificador=?",new String[]{MainMod.config_Utilizaor,mIDContadorUpDown});
                }
            }
            catch (Exception ex){
                // Any failure, including opening either database, ends the task with false and
                // this message; statements that ran before the failure are not undone here.
                this.m_errormsg = ex.getMessage();
                result = false;
            }
            finally {
                // Closes each connection only if it is still open, whether or not the work
                // succeeded.
                if (dbEmpresa.Database().isOpen())
                    dbEmpresa.Database().close();
                if (dbTransf.Database().isOpen())
                    dbTransf.Database().close();
            }

            return result;
        }
    }

    /**
     * Runs once, when the itinerary first loads empty: counts itinerary rows that belong to other
     * users and, if any exist, shows dlgCopiaItinerario before the lists reload.
     */
    private class VerificaCopia extends AsyncTask<Void,Void,Void> {

        ProgressDialog pgCopia;
        private boolean mShowDialogCopia = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pgCopia = ProgressDialog.show(m_ctx,"Aguarde por favor","Verificando Cópias",true,false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DB_Empresa dbEmpresa = new DB_Empresa(m_ctx, MainMod.DB_EmpresaName);
            try {
                dbEmpresa.open();
                // Utilizador<>? counts the rows of every other user; only whether the count is
                // above zero matters.
                Cursor cursor = dbEmpresa.Database().rawQuery("Select Count(NumRegisto) as Contagem from ItinerarioLeituras Where Utilizador<>?",new String[]{MainMod.config_Utilizaor});
                int nContagem = 0;
                if (cursor.moveToNext())
                    nContagem = cursor.getInt(cursor.getColumnIndex("Contagem"));
                cursor.close();
                if (nContagem > 0)
                    mShowDialogCopia = true;
            }
            catch (Exception ex){
                // Em caso de erro não é mostrado o diálogo de cópia
            }
            finally {
                if (dbEmpresa.Database().isOpen())
                    dbEmpresa.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            pgCopia.dismiss();
            // When the dialog is shown, the meter list is reloaded only if it closes with mCopia
            // true; otherwise the reload happens at once. mFirstLoad is already false, so an
            // itinerary that is still empty does not rerun this check.
            if (mShowDialogCopia) {
                dlgCopiaItinerario dlgCopia = new dlgCopiaItinerario(m_ctx);
                dlgCopia.setOnDialogResultListener(new dlgCopiaItinerario.OnDialogResultListener() {
                    @Override
                    public void onDialogDismiss(boolean mCopia) {
                        if (mCopia)
                            LoadContadores();
                    }
                });
                dlgCopia.show();
            }
            else {
                LoadContadores();
            }
        }

    }
}
