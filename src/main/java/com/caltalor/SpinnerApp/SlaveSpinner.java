package com.caltalor.SpinnerApp;

import android.util.Log;

import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.TargetCom;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link SlaveSpinner} class is responsible to synchronize the
 * Secondary Spinner, with the Dealer, the Primary Spinner.
 *
 * @see GameController
 * @see ControlServer
 * @see SpinnerService
 * @see VirtualSpinner
 */
class SlaveSpinner extends VirtualSpinner {

    private static final String SLAVE_SPINNER = "SlaveSpinner";
    private SpinnerServiceConnection connection = new SpinnerServiceConnection();
    private GameController gameController;
    private ControlServer controlServer;
    private SpinnerService service;
    private String tableID;
    private GameController.UIState masterUiState;

    /**
     * Default constructor, to create a new Secondary Spinner,
     * which is to be slave to the Primary Spinner.
     *
     * @param tc The {@link TargetCom}, which it communicates with, while the {@link SpinnerService} is running.
     * @see SpinnerService
     * @see TargetCom
     * @see VirtualSpinner
     */
    SlaveSpinner(TargetCom tc) {
        super(tc);
        // MASTER_UI_CHANGED events make this spinner's UI follow the primary's.
        connection.SetEventCallBack(event -> {
            if (event == Event.MASTER_UI_CHANGED) {
                updateUIState();
            }
        });

        // service stays null until the binding reports it is connected.
        connection.SetChangeCallBack(() -> {
            if (connection.IsServiceConnected()) {
                service = connection.GetService();
            }
        });
        // This binding is released in CloseConnection.
        connection.BindService(SpinnerApp.get());
    }

    /**
     * Brings this spinner's UI into line with the primary's. Nothing happens before
     * setGameController or while there is no game. The service must already be bound.
     */
    private void updateUIState() {
        if (gameController == null) {
            return;
        }

        if (gameController.GetGameState() == GameController.GameState.GS_NO_GAME) {
            return;
        }

        // Keeps the previous primary state; the UI_START branch uses it to detect a return from
        // approval.
        GameController.UIState masterUIState = this.masterUiState;

        // Assigned before the null check, so a null state also clears the remembered previous
        // state.
        this.masterUiState = service.getAppConfig().getMasterUiState();
        if (this.masterUiState == null) {
            return;
        }

        GameController.UIState slaveUIState = this.gameController.getUIState();
        // Already in step: no JS calls and no change notifications.
        if (slaveUIState == this.masterUiState) return;

        GameController.JSInterface jsInterface = gameController.getJSInterface();

        switch (this.masterUiState) {

            case UI_START:
                if (slaveUIState == GameController.UIState.UI_BIDDING) {
                    jsInterface.PlayPrevPage();
                } else if (masterUIState == GameController.UIState.UI_APPROVE) {
                    log("NewApproveBoard");
                    jsInterface.NewApproveBoard();
                }
                break;

            case UI_BIDDING:
                if (slaveUIState == GameController.UIState.UI_START) {
                    log("BoardStart");
                    jsInterface.BoardStart();
                } else if (slaveUIState == GameController.UIState.UI_LEAD) {
                    jsInterface.PlayPrevPage();
                } else if (slaveUIState == GameController.UIState.UI_TRICKS) {
                    jsInterface.PlayPrevPage();
                    jsInterface.PlayPrevPage();
                } else {
                    jsInterface.SetUIState(GameController.UIState.UI_BIDDING);
                }
                break;

            case UI_LEAD:
                jsInterface.EditOpeningLead();
                break;

            case UI_TRICKS:
                jsInterface.EditNumberOfTricks();
                break;

            case UI_APPROVE:
                jsInterface.SetUIState(GameController.UIState.UI_APPROVE);
                break;

            case UI_EDIT_BIDDING:
                jsInterface.EditBidding();
                break;

            case UI_EDIT_TRICKS:
                jsInterface.EditNumberOfTricks();
                break;

            case UI_EDIT_LEAD:
                jsInterface.EditOpeningLead();
                break;
        }
        // Runs after every mirrored change, including a primary state that no case handles.
        service.onUiStateChanged();
        gameController.GameChangeAction(false);
    }

    private void log(String message) {
        Log.d(SLAVE_SPINNER, message);
    }

    /**
     * Sets the {@link ControlServer} to communicate with a Dealer.
     *
     * @param controlServer The {@link ControlServer} used to query the dealer state.
     */
    @Override
    public void setControlServer(ControlServer controlServer) {
        this.controlServer = controlServer;
    }

    /**
     * Sets the {@link GameController} used for keeping track of the ongoing game.
     *
     * @param gameController The {@link GameController} to construct {@link GameController.JSInterface}.
     * @see GameController
     */
    void setGameController(GameController gameController) {
        this.gameController = gameController;

    }

    /**
     * Sets the ID for the table, which this spinner is assigned to.
     * The tableID is required for communication to the Dealer.
     *
     * @param tableID The table ID, which it's supposed
     *                to listen for on the Dealer.
     * @see ControlServer#getDealerState(String, SpinnerServer.CommandCallback)
     */
    void setTableID(String tableID) {
        this.tableID = tableID;
    }

    /**
     * Polls only when controlServer is set and the game is GS_READY. setGameController must be
     * called before polling can start.
     */
    @Override
    protected void GetStatus() {
        if (controlServer != null) {
            if (gameController.GetGameState() == GameController.GameState.GS_READY)
                controlServer.getDealerState(tableID, new SpinnerServer.CommandCallback() {
                    @Override
                    public void Succeeded(byte[] data, int responsecode) {
                        // A malformed response is dropped and the current status stays as it was.
                        try {
                            parseResponse(data);
                        } catch (Throwable ignore) {/* Intended fall through */ }
                    }

                    @Override
                    public boolean Failed(String data, String MessageText) {
                        return false;
                    }
                });
        }
    }

    /**
     * "dealerState" holds signed decimal bytes, separated by single spaces, across one or more
     * lines. "1 -2\n3" gives {1, -2, 3}. An empty token or a value outside -128..127 makes
     * Byte.parseByte throw.
     */
    protected void parseResponse(byte[] data) {
        String response = SpinnerServer.ByteArray2String(data);
        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            return;
        }

        DealerProtocol.t_SpinnerStatus status = new DealerProtocol.t_SpinnerStatus();
        String dealerState = obj.optString("dealerState", null);
        // The dealer state is sent as lines of space separated byte values
        String[] lines = dealerState.split("\n");
        List<Byte> bytes = new ArrayList<>();

        for (String line : lines) {
            String[] strings = line.split(" ");
            for (String str : strings) {
                bytes.add(Byte.parseByte(str));
            }
        }

        byte[] values = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            values[i] = bytes.get(i);
        }

        // The decoded bytes go through NewStatus like a status read directly from a dealer.
        status.writeBytes(values, values.length);
        NewStatus(status);
        Log.d("SLAVE_DEALER_STATE", response);
    }

    @Override
    void CloseConnection() {
        super.CloseConnection();
        // Unbinding comes after the base class has closed its connection.
        connection.UnbindService(SpinnerApp.get());
    }

    /**
     * Empty: a secondary spinner gathers no logs from the status.
     */
    @Override
    protected void processGettingLogs(DealerProtocol.t_SpinnerStatus status) {

    }

    @Override
    protected String getDealerName() {
        return "Secondary Dealer";
    }

    /**
     * Empty: a secondary spinner never sends status back.
     */
    @Override
    protected void sendStatusIfNeeded(DealerProtocol.t_SpinnerStatus status) {

    }
}
