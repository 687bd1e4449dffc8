/*
 * Builds a libGDX modal that lists Bluetooth devices: paired devices read from the Bluetooth
 * interface, and newly discovered devices delivered through discovery callbacks. The constructor
 * assembles a dimming overlay, a centred background, a title, scan and cancel buttons and a
 * vertically scrolling table, then adds the whole group to the stage hidden. addPanelList fills
 * the table with the paired section and a header for new devices. scan starts discovery, and each
 * found device appends a row until the discovery-ended callback restores the title. Clicking a row
 * closes the modal and passes that device's address back to the interface.
 */
package com.lordalin.tute.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.tute.interfaces.IBluetooth;
import com.lordalin.tute.model.BluetoothDevice;
import com.lordalin.tute.ui.OverlayerActor;
import com.lordalin.tute.utils.AssetsHandler;
import com.lordalin.tute.utils.Callback;
import com.lordalin.tute.utils.LogUtil;
import com.lordalin.tute.utils.ScreenManager;
import com.lordalin.tute.utils.Tools;

import java.util.ArrayList;

public class BluetoothListModal {

    /**
     * When set, the cancel button stops scanning and calls this instead of close(), so the modal
     * is not hidden by the button itself.
     */
    public Callback<Object> closeCallback;
    public Callback<Object> clickCallback;

    private Group mModalGroup, mModal;
    private Label mLabelTitle;
    private TextButton mPositiveButton, mNegativeButton;
    private ScrollPane mPanel;
    private Table mTable;
    private Label.LabelStyle mLblStyle;

    private Stage mStage;
    private IBluetooth mBluetoothInterface;

    /**
     * Mirrors the visibility of mModalGroup; only the constructor, show() and close() change it.
     */
    private boolean mIsShowing;

    public BluetoothListModal(final Stage pStage) {
        mStage = pStage;

        String fontName = "yanone";
        BitmapFont bmpFontSmall = AssetsHandler.getInstance().findBitmapFont(fontName);
        mLblStyle = new Label.LabelStyle(bmpFontSmall, Color.WHITE);

        mBluetoothInterface = ScreenManager.getBluetooth();
        // Each discovered device arrives as an Object, is cast to BluetoothDevice and appended as
        // a "new" row; the returned y is ignored here.
        Callback<Object> callbackDeviceFound = new Callback<Object>() {
            @Override
            public void onCallback(Object pValue) {
                LogUtil.i("Dispositivos");
                final BluetoothDevice device = (BluetoothDevice) pValue;
                addDeviceToTable(mPanel.getY(), device, true);
            }
        };

        Callback<Object> callbackDiscoveryEnded = new Callback<Object>() {
            @Override
            public void onCallback(Object pValue) {
                LogUtil.i("Discovery ended.");
                mLabelTitle.setText(Tools.getString("modal_bluetooth_title"));
            }
        };

        mBluetoothInterface.setDeviceFoundCallback(callbackDeviceFound);
        mBluetoothInterface.setDiscoveryEndedCallback(callbackDiscoveryEnded);

        Image bkgImage = new Image(AssetsHandler.getInstance().findRegion("modal_bkg"));

        // Centres the background on the stage, e.g. a 1920x1080 stage with a 1200x800 image gives
        // modalX 360 and modalY 140.
        float modalX = (mStage.getWidth() / 2) - (bkgImage.getWidth() / 2);
        float modalY = (mStage.getHeight() / 2) - (bkgImage.getHeight() / 2);

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());
        mModal.addActor(bkgImage);

        mModalGroup = new Group();

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(AssetsHandler.getInstance().findBitmapFont("yanone_b_100"), Color.WHITE);
        mLabelTitle = new Label(Tools.getString("modal_bluetooth_title"), lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The title spans the whole modal, shifted 15 scaled pixels right and 45 down; top
        // alignment keeps the text near the upper edge.
        mLabelTitle.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(45), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setTouchable(Touchable.disabled);

        TextButton.TextButtonStyle style = Tools.getGenericModalPositiveButtonStyle();

        //botones
        mPositiveButton = new TextButton(Tools.getString("scan").toUpperCase(), style);
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                scan();
            }
        });

        mNegativeButton = new TextButton(Tools.getString("cancel").toUpperCase(), Tools.getGenericModalNegativeButtonStyle());
        mNegativeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Without a closeCallback the modal only hides, and any running scan is not
                // cancelled here.
                if (closeCallback == null) {
                    close();
                } else {
                    mBluetoothInterface.cancelScanDevices();
                    closeCallback.onCallback(null);
                }
            }
        });

        // The scan button's right edge sits 20 scaled pixels left of the modal's centre, and the
        // cancel button starts 50 scaled pixels right of it on the same row.
        mPositiveButton.setPosition((mModal.getWidth() / 2) - mPositiveButton.getWidth() - Tools.getScreenPixels(20), Tools.getScreenPixels(60));
        mNegativeButton.setPosition((mModal.getWidth() / 2) + Tools.getScreenPixels(50), mPositiveButton.getY());

        //tabla del panel
        mTable = new Table();

        // On low density screens the pane is built without the style from Tools.getScrollPane().
        if (Tools.isLowDensity()) {
            mPanel = new ScrollPane(mTable);
        } else {
            mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }

        // Only vertical scrolling is allowed, so rows never scroll sideways.
        mPanel.setScrollingDisabled(true, false);
        mPanel.setFadeScrollBars(true);

        // Insets the list 180 scaled pixels from the bottom and leaves 360 of the height free,
        // which keeps the buttons below it and the title above it clear.
        mPanel.setBounds(Tools.getScreenPixels(95), Tools.getScreenPixels(180),
                mModal.getWidth() - Tools.getScreenPixels(160), mModal.getHeight() - Tools.getScreenPixels(360));

        mModal.addActor(bkgImage);
        mModal.addActor(mLabelTitle);
        mModal.addActor(mPanel);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        // The modal starts hidden; show() must be called to display it.
        mModalGroup.setVisible(false);

        // Children draw in insertion order, so the buttons added last render above the background,
        // title and list.
        mModal.addActor(mNegativeButton);
        mModal.addActor(mPositiveButton);

        mModalGroup.setName("bluetooth_modal");

        mIsShowing = false;

        pStage.addActor(mModalGroup);
    }

    /**
     * Nothing here clears the table, so each call appends another paired section and another "new"
     * header.
     */
    public void addPanelList() {
        addPairedDevices();

        Label labelHeader = new Label(Tools.getString("modal_bluetooth_body_new"), mLblStyle);
        labelHeader.setPosition(0, labelHeader.getHeight() / 2);
        mTable.add(labelHeader).padBottom(Tools.getScreenPixels(5));
        mTable.row();
    }

    /**
     * The title shows the scanning text until the discovery-ended callback resets it.
     */
    protected void scan() {
        mBluetoothInterface.scanDevices();
        mLabelTitle.setText(Tools.getString("modal_bluetooth_title_scanning"));
    }

    private void addPairedDevices() {
        Label labelHeader = new Label(Tools.getString("modal_bluetooth_body_paired"), mLblStyle);
        labelHeader.setPosition(0, labelHeader.getHeight() / 2);
        mTable.add(labelHeader).padBottom(Tools.getScreenPixels(5));
        mTable.row();

        // posY starts one header height below the panel and drops by each row's height; the
        // Table's layout still decides where rows are actually drawn.
        float posY = mPanel.getY() - labelHeader.getHeight();

        ArrayList<BluetoothDevice> devices = mBluetoothInterface.getPairedDevices();

        // With no paired devices only the header is added.
        if (!devices.isEmpty()) {

            for (final BluetoothDevice device : devices) {
                posY = addDeviceToTable(posY, device, false);
            }
        }
    }

    /**
     * Builds one clickable row for a device and returns posY minus the row height, e.g. 180 with a
     * 60-high row gives 120; a skipped duplicate returns 0.
     */
    private float addDeviceToTable(float posY, final BluetoothDevice device, boolean isNew) {
        float nextPosY = 0;

        // findActor searches the whole stage tree, but only rows with isNew set are named, so only
        // new devices are deduplicated, matched by name.
        Group group = (Group) mStage.getRoot().findActor("new_device_" + device.name);

        if (group != null) {
            LogUtil.i("Device already exists. Exit.");
        } else {
            String regionName = isNew ? "device_bar_new" : "device_bar";
            ImageButton imageRow = new ImageButton(
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(regionName)),
                    new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("device_bar_over"))
            );

            imageRow.setPosition((mModal.getWidth() / 2) - (imageRow.getWidth() / 2), 0);

            // The modal is closed before the interface is told which address was chosen.
            imageRow.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    close();
                    mBluetoothInterface.doDeviceClicked(device.address);
                }
            });

            Label label = new Label(device.name, mLblStyle);
            label.setAlignment(Align.center);
            label.setBounds(Tools.getScreenPixels(20), 0, mModal.getWidth() - Tools.getScreenPixels(40), imageRow.getHeight());
            label.setWrap(true);
            label.setTouchable(Touchable.disabled);

            final Group rowGroup = new Group();
            // The group itself takes no hits, and the label ignores touches, so clicks reach the
            // image button underneath.
            rowGroup.setTouchable(Touchable.childrenOnly);
            rowGroup.setHeight(imageRow.getHeight());
            rowGroup.addActor(imageRow);
            rowGroup.addActor(label);
            rowGroup.setBounds(0, posY, mModal.getWidth(), imageRow.getHeight());
            if (isNew) {
                rowGroup.setName("new_device_" + device.name);
            }

            mTable.add(rowGroup).padBottom(Tools.getScreenPixels(10));
            mTable.row();

            nextPosY = posY - rowGroup.getHeight();
            // Re-validating lets the scroll pane take the new row's size into account.
            mPanel.validate();
        }

        return nextPosY;
    }

    public void show() {
        mModalGroup.setVisible(true);
        mIsShowing = true;
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Removes the group from the stage; the modal cannot be shown again afterwards unless the
     * group is re-added.
     */
    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
