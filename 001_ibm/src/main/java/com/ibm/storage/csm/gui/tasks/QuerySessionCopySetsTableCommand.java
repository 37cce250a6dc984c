package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.CachedTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.SessionCopySetsTable;
import com.ibm.storage.csm.system.Session;

import java.util.List;

public class QuerySessionCopySetsTableCommand extends Query
{
    private Session mSession = null;
    private CachedTable mTable = null;
    private ClientProcessor client = null;
    /**
     * Static, so it is shared by every instance. Each construction replaces it with the default
     * connection's client.
     */
    private static InternalClient csmClient = null;

    private final int roleCount;
    
    /**
     * Column of the capacity value in a single-role session's rows.
     */
    public static final int SIZE_INDEX = 1; 
    private String filterName;

    /**
     * Constructor
     * @param client - Client Processor object
     * @param session - Session
     * @param key - Cached table key for retrieving the table later
     */
    public QuerySessionCopySetsTableCommand(ClientProcessor client,
            Session session, String key)
    {
        super();
        mSession = session;
        CachedTableManager ctm = CachedTableManager.getInstance();
        roleCount = session.getRoles().length;
        // A single-role session gets an extra column for capacity. For example, 1 role gives 2
        // columns: volume, then capacity.
        if (roleCount == 1)
        {
            mTable = new SessionCopySetsTable(0, roleCount + 1, true);
        }
        else
        {
            mTable = new SessionCopySetsTable(0, roleCount, false);
        }
        // The table is cached at construction, so the key is valid before doWork fills it.
        ctm.insertCachedTable(key,mTable);
        this.client = client;
        getCSMClient();
    }

    /**
     * Constructor
     * @param client - Client Processor object
     * @param session - Session
     * @param key - Cached table key for retrieving the table later
     * @param filter - text that a volume nickname or identifier of a copyset must contain
     *                 for the copyset to be included in the generated table
     */
    public QuerySessionCopySetsTableCommand(ClientProcessor client,
            Session session, String key, String filter)
    {
        this(client,session,key);
        filterName = filter;
    }
    
    /**
     * Set the static client field to the default connection's client object.
     */
    private void getCSMClient()
    {
        ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
        // The cast requires the default connection to be a CSMConnectionAgent. Otherwise the
        // constructor throws ClassCastException.
        csmClient = ((CSMConnectionAgent) agent).getCSMClient();
    }

    /**
     * Queries all copysets of the session and adds them as rows to the cached table.
     * The output is an empty result element that points to the key of the table.
     */
    @Override
    public void doWork()
    {
        logger.entry("doWork");
        CopysetInfo copysetinfo = null;
        try{
            // The lock keeps other users of the cached table from seeing it while rows are added.
            synchronized (mTable) {
                logger.debug("doWork", "Querying for all copysets in the session: "+mSession);
                copysetinfo = csmClient.getSessionMgr().getAllCopysetsMinimal(mSession.getSessionName());
                addResult(copysetinfo);
                if (copysetinfo.getResultType() == CmdResult.INFO) {
                    CopySet[] copysets = copysetinfo.getCopysets();
                    for (int i=0;i<copysets.length;i++) {
                        List<Element> elements = copysets[i].getElements();
                        String[] rowData = new String[roleCount+ (roleCount == 1 ? 1 : 0 )];
                        // A null or empty filter includes every copyset. Otherwise a copyset is
                        // included once any element's nickname or identifier contains the filter
                        // (case-sensitive).
                        boolean bandIsFiltered = filterName == null || filterName.isEmpty();
                        for (int j=0;j<elements.size();j++) {
                            Element e = elements.get(j);
                            Volume v = new Volume(e);
                            Capacity capacity = Capacity.fromElement(e);
                            // Element j fills column j. In a single-role session, column 1 is then
                            // overwritten with that element's capacity in GiB.
                            rowData[j] = v.getAsXML(client.getLocale());
                            if (roleCount==1)
                                rowData[1]=capacity.localizedString(client.getLocale(), "GiB");
                            if (!bandIsFiltered)
                                bandIsFiltered = (v.getNickname().contains(filterName) || v.getIdentifier().contains(filterName));
                        }
                        if (bandIsFiltered)
                        {
                            Row row = new Row(rowData);
                            // The copyset is kept on the row so later table actions can reach it.
                            row.setLinkedObject(copysets[i]);
                            mTable.addRow(row);
                        }
                    }
                    //Empty <result> which points to the key for the table requested
                    setOutput("<result id=\"getCopySets\" key=\""+mTable.getKey()+"\" ></result>");
                }
            }
        }catch(Exception e)
        {
            logger.error("doWork", e.getMessage(), e);
            addException(e);
        }
        logger.exit("doWork");
    }
}
