package discovery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import menus.TabbedMenu;
import menus.TabbedMenuItem;
import menus.UIWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;

/**
 * A config menu that accesses information which is received
 * using an Administrator object.<br><br>
 *
 * This class displays an IP configuration screen.
 *
 */
public class ConfigMenu {
    /**
     * If true, the Ethernet speed and duplex settings cannot be changed
     */
    public boolean        preventLinkModify = true;
    /**
     * IP configuration tab
     */
    configIPTab           ipTab;
    /**
     * Administration tab
     */
    AdminTab              adminTab;
    /**
     * The tabbed menu object
     */
    TabbedMenu            menu;
    /**
     * The instrument for which this configuration menu is active
     */
    public Unit           ins;
    /**
     * Extended menu with full administration.  If false, then only IP configuration is available.
     */
    public boolean        extendedMenu;
    /**
     * Discover object which gathers the data from an instrument
     */
    Discover              discover;

    /**
     * Convert an IP number to a string
     * @param bytes     the four bytes of the IP address
     * @return              a string like 203.0.113.146
     */
    public static String ipAddr(byte[] bytes) {
        return Integer.valueOf(0xff & bytes[0]) + "." + Integer.valueOf(0xff & bytes[1]) + "."
               + Integer.valueOf(0xff & bytes[2]) + "." + Integer.valueOf(0xff & bytes[3]);
    }

    /**
     * Convert a long to a string in a network address format
     * @param ip4Addr   the long number to convert
     * @return             a string like 203.0.113.146
     */
    public static String ipString(long ip4Addr) {
        StringBuffer sb = new StringBuffer(15);

        for(int shift = 0;shift < 24;shift+=8) {
            sb.append(Long.toString((ip4Addr >>> shift) & 0xff));
            sb.append('.');
        }
        sb.append(Long.toString((ip4Addr >>> 24) & 0xff));
        return sb.toString();
    }

    /**
     * Convert a network address string to an long
     * @param address  a string in the network address format
     * @return what that address is as an integer
     */
    public static long ipLong(String address) {
        try {
            InetAddress inet = InetAddress.getByName(address);

            byte[] addr = inet.getAddress();
            long[] octets = new long[4];
            octets[0] = addr[0] & 0xff;
            octets[1] = addr[1] & 0xff;
            octets[2] = addr[2] & 0xff;
            octets[3] = addr[3] & 0xff;
            return (octets[0] + (octets[1] << 8) + (octets[2] << 16) + (octets[3] << 24));

        } catch(java.net.UnknownHostException e) {
            return 0;
        }
    }

    /**
     * Configuration screen for the IP address.
     */
    public class configIPTab extends TabbedMenuItem {
        /**
         * Address
         */
        protected UIWidgets.LabelledString         addr;
        /**
         * Netmask string
         */
        protected UIWidgets.LabelledString         netmask;
        /**
         * Gateway
         */
        protected UIWidgets.LabelledString         gateway;
        /**
         * Ethernet speed drop-down box
         */
        protected UIWidgets.DropDownSelectionInt   speed;
        /**
         * Full-duplex or not
         */
        protected UIWidgets.LabelledBoolean        duplex;
        /**
         * Host name
         */
        protected UIWidgets.LabelledString         hostName;
        /**
         * DHCP or not
         */
        protected UIWidgets.LabelledBoolean        dhcp;
        /**
         * Label to display the DHCP address that is received
         */
        protected Label                            dhcpAddress;
        /**
         * Label to display the local interface and whether the instrument can be reached
         */
        protected Label                            labelNet;
        /**
         * The unit with which this menu is used
         */
        protected Unit                             ins;

        /**
         * Create a new IP address configuration tab
         * @param tabMenu   the tabbed menu on which this tab is placed
         * @param u           the unit associated with this tab
         */
        public configIPTab(TabbedMenu tabMenu, Unit u) {
            super(tabMenu);
            ins = u;
        }

        /**
         * Returns true if any of the fields has changed and the info needs to be uploaded.
         * @return true if changed, else false
         */
        @Override
        public boolean changed() {
            if(ins.ipcfg.addr != ipLong(addr.getValue())) {
                return true;
            }
            if(ins.ipcfg.netmask != ipLong(netmask.getValue())) {
                return true;
            }
            if(ins.ipcfg.gateway != ipLong(gateway.getValue())) {
                return true;
            }
            if(ins.ipcfg.speed != speed.getValue()) {
                return true;
            }
            if(ins.ipcfg.duplex != duplex.getInt()) {
                return true;
            }

            if(!ins.ipcfg.hostName.equals(hostName.getValue())) {
                return true;
            }
            if(ins.ipcfg.dhcp != dhcp.getInt()) {
                return true;
            }
            return false;
        }

        /**
         * Get all of the values from the screen
         */
        @Override
        public void get() {
            ins.ipcfg.addr = ipLong(addr.getValue());
            ins.ipcfg.netmask = ipLong(netmask.getValue());
            ins.ipcfg.gateway = ipLong(gateway.getValue());
            if(!preventLinkModify) {
                ins.ipcfg.speed = speed.getValue();
                ins.ipcfg.duplex = duplex.getInt();
            }
            ins.ipcfg.hostName = hostName.getValue();
            ins.ipcfg.dhcp = dhcp.getInt();
        }

        /**
         * Revert all of the widget to their values in the discover unit
         */
        @Override
        public void revert() {
            set(false);
        }

        /**
         * Set all of the widget values to be the same as the instrument unit
         */
        @Override
        public void set() {
            set(true);
        }

        /**
         * Set all of the widget values to be the same as the instrument unit
         * @param checkNet if true, then the network is tested for access
         */
        public void set(boolean checkNet) {
            addr.setValue(ipString(ins.ipcfg.addr));
            netmask.setValue(ipString(ins.ipcfg.netmask));
            gateway.setValue(ipString(ins.ipcfg.gateway));
            speed.setValue(ins.ipcfg.speed);
            duplex.setValue(ins.ipcfg.duplex != 0);
            hostName.setValue(ins.ipcfg.hostName);
            dhcp.setValue(ins.ipcfg.dhcp != 0);
            if(ins.ipcfg.dhcp != 0) {
                dhcpAddress.setText("(" + ipString(ins.identify.ipAddress) + ")");
            } else {
                dhcpAddress.setText("                               ");
            }

            item.setText("IP Configuration (" + ipString(ins.identify.ipAddress) + ")");
            if(checkNet) {
                checkNetwork();
            }
        }

        /**
         * List the local interface addresses and check that the instrument can be reached.
         */
        public void checkNetwork() {
            String localInterface = ins.netInterface.getDisplayName() + ": ";

            java.util.List<InterfaceAddress> i = ins.netInterface.getInterfaceAddresses();
            Iterator<InterfaceAddress> i2 = i.iterator();

            while(i2.hasNext()) {
                InterfaceAddress addr = i2.next();

                // skip multicast and reserved addresses
                short a = (short)(addr.getAddress().getAddress()[0] & 0xFF);
                if(a < 224 && addr.getAddress().getAddress().length == 4) {
                    localInterface += "\r\n    " + ipAddr(addr.getAddress().getAddress());
                }
            }
            labelNet.setText(localInterface);

            boolean networkOK = false;

            try {
                InetAddress client = InetAddress.getByName(ipString(ins.identify.ipAddress));
                networkOK = client.isReachable(1500);
            } catch(UnknownHostException e) {
            } catch(IOException e) {
            }
            Color color;

            if(networkOK) {
                color = Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
                labelNet.setToolTipText("");
            } else {
                color = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
                labelNet.setToolTipText(
                    "The instrument can not be contacted " +
                    "with the currently set IP address.\n" +
                    "Please update the IP addressing information.");
            }
            labelNet.setBackground(color);
        }

        /**
         * Setup this TabbedMenuItem.<br><br>
         *
         * This menu is created using a grid layout with:<br>
         * The host name<br>
         * A "Dynamic Address Assignment" group with the DHCP checkbox and a display of the acquired address<br>
         * A "Static IP Address" group with the IP address, netmask and gateway<br>
         * An "Ethernet Link Layer" group with the speed drop down and the full-duplex checkbox<br>
         * A "Local Interface" group displaying the local interface information<br>
         */
        public void setup() {
            super.setup("IP Configuration (" + ipString(ins.identify.ipAddress) + ")");

            int labelSize = 12;
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            comp.setLayout(layout);

            hostName = new UIWidgets.LabelledString(comp, "Host Name: ", ins.ipcfg.hostName);
            hostName.setLabelSize(labelSize);
            hostName.setSize(30);

            GridLayout g2 = new GridLayout();
            g2.numColumns = 2;

            Group c2 = new Group(comp, SWT.NONE);
            c2.setText("Dynamic Address Assignment");

            c2.setLayout(g2);
            dhcp = new UIWidgets.LabelledBoolean(c2, "Enable DHCP: ", ins.ipcfg.dhcp != 0);
            dhcp.setLabelSize(labelSize);

            dhcpAddress = new Label(c2, SWT.NONE);

            Group netComp = new Group(comp, SWT.NONE);
            netComp.setLayout(layout);
            netComp.setText("Static IP Address");

            addr = new UIWidgets.LabelledString(netComp, "IP Address: ", ipString(ins.ipcfg.addr));
            addr.setLabelSize(labelSize);
            addr.setSize(16);

            netmask = new UIWidgets.LabelledString(netComp, "Netmask: ", ipString(ins.ipcfg.netmask));
            netmask.setLabelSize(labelSize);
            netmask.setSize(16);

            gateway = new UIWidgets.LabelledString(netComp, "Gateway: ", ipString(ins.ipcfg.gateway));
            gateway.setLabelSize(labelSize);
            gateway.setSize(16);

            String[] strs = new String[3];

            strs[0] = "Auto";

            strs[1] = "100";

            strs[2] = "10";
            int[] vals = new int[3];

            vals[0] = 1;

            vals[1] = 100;

            vals[2] = 10;

            Group etherComp = new Group(comp, SWT.NONE);
            etherComp.setLayout(layout);
            etherComp.setText("Ethernet Link Layer");

            speed = new UIWidgets.DropDownSelectionInt(etherComp, "Speed: ", strs, vals, (int)ins.ipcfg.speed);
            speed.setLabelSize(labelSize);
            speed.setReadOnly(preventLinkModify);
            speed.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                    duplex.setReadOnly(speed.getValue() == 1);
                }

                public void widgetSelected(SelectionEvent e) {
                    duplex.setReadOnly(speed.getValue() == 1);
                }
            });
            duplex = new UIWidgets.LabelledBoolean(etherComp, "Full duplex: ", ins.ipcfg.duplex != 0);
            duplex.setLabelSize(labelSize);
            duplex.setReadOnly((speed.getValue() == 1) || preventLinkModify);

            Group interfaceGroup = new Group(comp, SWT.NONE);
            interfaceGroup.setText("Local Interface");
            interfaceGroup.setLayout(layout);
            labelNet = new Label(interfaceGroup, SWT.NONE);

            set();
            setupPopUpMenu(comp, folder);
        }

        /**
         * Set all of the widgets to read-only.
         * @param readOnly true if all of the widgets should be made read only.
         */
        @Override
        public void setReadOnly(boolean readOnly) {
            addr.setReadOnly(readOnly);
            netmask.setReadOnly(readOnly);
            gateway.setReadOnly(readOnly);
            speed.setReadOnly(readOnly);
            duplex.setReadOnly(readOnly);
            hostName.setReadOnly(readOnly);
            dhcp.setReadOnly(readOnly);
        }
    }

    /**
     * Administration Tab
     */
    public class AdminTab extends TabbedMenuItem {
        /**
         * The identity information for the instrument
         */
        protected discoverData.identifyResponse_t identity;
        /**
         * Boolean display to disable or enable console output over the network.
         */
        protected UIWidgets.LabelledBoolean       enableBootNetworkConsole;
        /**
         * Boolean display to disable or enable console output over the serial port.
         */
        protected UIWidgets.LabelledBoolean       enableBootSerialConsole;

        /**
         * The U-Boot boot delay in seconds
         */
        protected UIWidgets.LabelledUInt          bootDelay;
        /**
         * If true, then FTP writes are allowed to the instrument
         */
        protected UIWidgets.LabelledBoolean       enableFTPWrite;
        /**
         * If true, then Telnet is allowed to the instrument
         */
        protected UIWidgets.LabelledBoolean       enableTelnet;
        /**
         * The server address configured on the instrument
         */
        protected UIWidgets.LabelledString        server;
        /**
         * The unit which is managed by this dialog
         */
        Unit                                      ins;

        /**
         * Create a new administration tab
         * @param tabMenu   the tabbed menu on which this tab is placed
         * @param u           the unit which is accessed by this line item
         */
        public AdminTab(TabbedMenu tabMenu, Unit u) {
            super(tabMenu);
            ins = u;
            identity = u.identify;
        }

        /**
         * Returns true if any of the values have been changed and need to be sent back to the
         * instrument.
         * @return true if something has changed, else false
         */
        @Override
        public boolean changed() {
            if(ins.admin.enableBootNetworkConsole != enableBootNetworkConsole.getInt()) {
                return true;
            }
            if(ins.admin.enableBootSerialConsole != enableBootSerialConsole.getInt()) {
                return true;
            }
            if(ins.admin.bootDelay != bootDelay.getValue()) {
                return true;
            }
            if(ins.admin.enableFTPWrite != enableFTPWrite.getInt()) {
                return true;
            }
            if(ins.admin.enableTelnet != enableTelnet.getInt()) {
                return true;
            }

            if(ins.ipcfg.server != ipLong(server.getValue())) {
                return true;
            }
            return false;
        }

        /**
         * Get all of the values from the interface and put them back into the instrument
         * unit for transmission.
         */
        @Override
        public void get() {
            ins.admin.enableBootNetworkConsole = enableBootNetworkConsole.getInt();
            ins.admin.enableBootSerialConsole = enableBootSerialConsole.getInt();
            ins.admin.bootDelay = (short)(int)bootDelay.getValue();
            ins.admin.enableFTPWrite = enableFTPWrite.getInt();
            ins.admin.enableTelnet = enableTelnet.getInt();
            ins.ipcfg.server = ipLong(server.getValue());
        }

        /**
         * Revert all of the values to the originally uploaded values.
         */
        @Override
        public void revert() {
            set();
        }

        /**
         * Set all of the widget values to be the same as the instrument unit.
         */
        @Override
        public void set() {
            enableBootNetworkConsole.setValue(ins.admin.enableBootNetworkConsole != 0);
            enableBootSerialConsole.setValue(ins.admin.enableBootSerialConsole != 0);
            bootDelay.setValue(ins.admin.bootDelay);
            enableFTPWrite.setValue(ins.admin.enableFTPWrite != 0);
            enableTelnet.setValue(ins.admin.enableTelnet != 0);
            server.setValue(ipString(ins.ipcfg.server));
        }

        /**
         * Setup the administration widgets in a single column grid layout.
         */
        public void setup() {
            super.setup("Administration");

            int        labelSize = 12;
            GridLayout layout    = new GridLayout();
            layout.numColumns = 1;
            comp.setLayout(layout);

            enableBootNetworkConsole = new UIWidgets.LabelledBoolean(
                comp, "Enable U-Boot Network Console: ", ins.admin.enableBootNetworkConsole != 0);
            enableBootNetworkConsole.setLabelSize(labelSize);
            enableBootSerialConsole = new UIWidgets.LabelledBoolean(
                comp, "Enable U-Boot Serial Console: ", ins.admin.enableBootSerialConsole != 0);
            enableBootSerialConsole.setLabelSize(labelSize);

            bootDelay = new UIWidgets.LabelledUInt(comp, "U-Boot Boot Delay (s): ", ins.admin.bootDelay);
            bootDelay.setLabelSize(labelSize);
            enableFTPWrite = new UIWidgets.LabelledBoolean(comp, "Allow FTP Writes: ", ins.admin.enableFTPWrite != 0);
            enableFTPWrite.setLabelSize(labelSize);
            enableTelnet = new UIWidgets.LabelledBoolean(comp, "Allow Telnet: ", ins.admin.enableTelnet != 0);
            enableTelnet.setLabelSize(labelSize);
            server = new UIWidgets.LabelledString(comp, "Server: ", ipString(ins.ipcfg.server));
            server.setLabelSize(labelSize);
            server.setSize(16);

            setupPopUpMenu(comp, folder);
        }

        /**
         * Set all of the widgets to read-only.
         * @param readOnly disable or enable all of the widgets on this page.
         */
        @Override
        public void setReadOnly(boolean readOnly) {
            enableBootNetworkConsole.setReadOnly(readOnly);
            enableBootSerialConsole.setReadOnly(readOnly);
            bootDelay.setReadOnly(readOnly);
            enableFTPWrite.setReadOnly(readOnly);
            enableTelnet.setReadOnly(readOnly);
            server.setReadOnly(readOnly);
        }
    }

    /**
     * Setup the popup menus for this configuration menu
     * @param comp          the Composite to accept the menu
     * @param folder     the folder onto which the menu is pasted
     */
    private void setupPopUpMenu(Composite comp, final TabFolder folder) {
        Menu menu = new Menu(comp.getShell(), SWT.POP_UP);

        comp.setMenu(menu);

        {
            MenuItem readSyslog = new MenuItem(menu, SWT.PUSH);
            readSyslog.setText("Get system log");
            readSyslog.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                    getSyslog(folder);
                }

                public void widgetSelected(SelectionEvent e) {
                    getSyslog(folder);
                }
            });
        }
        {
            MenuItem setPicture = new MenuItem(menu, SWT.PUSH);
            setPicture.setText("Change instrument picture");
            setPicture.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                    updatePicture(folder);
                }

                public void widgetSelected(SelectionEvent e) {
                    updatePicture(folder);
                }
            });
        }
        for(final RemoteFunction f : ins.functions) {
            MenuItem fMenu = new MenuItem(menu, SWT.PUSH);
            fMenu.setText(f.desc.functionName);
            fMenu.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                    runFunction(f);
                }

                public void widgetSelected(SelectionEvent e) {
                    runFunction(f);
                }
            });
        }
    }

    /**
     * Get the system log of an instrument
     * @param folder     the folder to which it is attached
     */
    void getSyslog(TabFolder folder) {
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.SAVE);

        String[] exts = new String[1];

        exts[0] = "*.log";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();

        if(fname == null) {
            return;
        }

        File f = new File(fname);

        if(f.exists()) {
            int res = UIWidgets.getResponse("File already exists.  Overwrite?",
                                            Display.getCurrent().getActiveShell());

            if(res != SWT.OK) {
                return;
            }
            f.delete();
        }

        RandomAccessFile file = null;
        boolean written = false;

        try {
            file = new RandomAccessFile(fname, "rw");
            if(discover.getSyslog(ins)) {
                if(ins.sysLog != null) {
                    file.write(ins.sysLog);
                }
                UIWidgets.displayMessage(fname + " successfully written", SWT.ICON_INFORMATION | SWT.OK);
                written = true;
            } else {
                UIWidgets.displayError(discover.getError());
            }
        } catch(FileNotFoundException e) {
            UIWidgets.displayError("Could not open " + fname + " for writing");
        } catch(IOException e) {
            UIWidgets.displayError("Could not write to " + fname);
        }
        try {
            if(file != null) {
                file.close();
            }
        } catch(IOException e) {}

        if(!written) {
            return;
        }

        Runtime run = Runtime.getRuntime();
        String  command = "\\Program Files\\Windows NT\\Accessories\\wordpad.exe \"" + fname + "\"";

        try {
            run.exec(command);
        } catch(java.io.IOException e) {}
    }

    /**
     * Update the instrument picture.
     * @param folder the folder containing the picture Item.
     */
    void updatePicture(TabFolder folder) {
        FileDialog dlg = new FileDialog(folder.getShell(), SWT.OPEN);

        String[] exts = new String[2];

        exts[0] = "*.png";
        exts[1] = "*.bmp";
        dlg.setFilterExtensions(exts);
        String fname = dlg.open();

        if(fname == null) {
            return;
        }

        String res = discover.setPicture(ins, fname);

        if(res != null) {
            UIWidgets.displayError(res);
        } else {
            discover.getPictures();
            UIWidgets.displayMessage("Picture updated", SWT.ICON_INFORMATION | SWT.OK);
        }
    }

    /**
     * Run a remote function on the instrument and report the result
     * @param f the function to run
     */
    void runFunction(RemoteFunction f) {
        String res = discover.execRemoteFunction(f, ins);

        if(res != null) {
            UIWidgets.displayError(res);
        } else {
            UIWidgets.displayMessage(f.desc.functionName + " OK", SWT.ICON_INFORMATION);
        }
    }

/**
 * Create a new configuration menu
 * @param menu the tabbed menu on which the tabs are placed
 * @param ins the unit which is accessed by this line item
 * @param extendedMenu If true, then an additional page of administrative information and control is
 * displayed.
 * @param discover the discover object used to communicate with the instrument
 */
    public ConfigMenu(TabbedMenu menu, Unit ins, boolean extendedMenu, Discover discover) {
        ipTab = new configIPTab(menu, ins);
        this.menu = menu;
        this.ins = ins;
        this.extendedMenu = extendedMenu;
        preventLinkModify = !extendedMenu;
        ipTab.setup();
        this.discover = discover;
        menu.getShell().setText("Network Configuration");
        if(extendedMenu) {
            preventLinkModify = false;
            adminTab = new AdminTab(menu, ins);
            adminTab.setup();
        }
    }

    /**
     * Open the menu
     */
    public void open() {
        menu.open();
    }

    /**
     * Close the menu
     */
    public void close() {
        menu.close();
        menu = null;
    }

    /**
     * Bring the shell to the front
     */
    public void bringToFront() {
        if(menu != null) {
            menu.getShell().setActive();
        }
    }
}
