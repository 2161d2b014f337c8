/*
 * Holds one DAO each for bookmarks, history entries and tracking scripts, all sharing one
 * database. The constructor clones each config from the supplied map so the identity scope set up
 * here belongs to this session's copy. It then initialises that scope with the given type, creates
 * the DAO and registers it against its entity class. clear empties all three identity caches at
 * once.
 */
package application.privacy.trackoff.browser.bookmarks;

import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScript;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScriptDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 Master of DAO: knows all DAOs.*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig bookmarkDaoConfig;
    private final DaoConfig historyModelDaoConfig;
    private final DaoConfig trackingJSScriptDaoConfig;

    private final BookmarkDao bookmarkDao;
    private final HistoryModelDao historyModelDao;
    private final TrackingJSScriptDao trackingJSScriptDao;

    /**
     * The map must hold entries for all three DAO classes; a missing one makes get return null,
     * and the clone call then throws NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        bookmarkDaoConfig = daoConfigMap.get(BookmarkDao.class).clone();
        bookmarkDaoConfig.initIdentityScope(type);

        historyModelDaoConfig = daoConfigMap.get(HistoryModelDao.class).clone();
        historyModelDaoConfig.initIdentityScope(type);

        trackingJSScriptDaoConfig = daoConfigMap.get(TrackingJSScriptDao.class).clone();
        trackingJSScriptDaoConfig.initIdentityScope(type);

        bookmarkDao = new BookmarkDao(bookmarkDaoConfig, this);
        historyModelDao = new HistoryModelDao(historyModelDaoConfig, this);
        trackingJSScriptDao = new TrackingJSScriptDao(trackingJSScriptDaoConfig, this);

        // Registration maps each entity class to its DAO, so the base session's generic entity
        // methods can route by the object's type.
        registerDao(Bookmark.class, bookmarkDao);
        registerDao(HistoryModel.class, historyModelDao);
        registerDao(TrackingJSScript.class, trackingJSScriptDao);
    }
    
    /**
     * Drops the cached entity instances, so later loads build new objects from the database
     * instead of returning the cached ones.
     */
    public void clear() {
        bookmarkDaoConfig.clearIdentityScope();
        historyModelDaoConfig.clearIdentityScope();
        trackingJSScriptDaoConfig.clearIdentityScope();
    }

    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    public HistoryModelDao getHistoryModelDao() {
        return historyModelDao;
    }

    public TrackingJSScriptDao getTrackingJSScriptDao() {
        return trackingJSScriptDao;
    }

}
