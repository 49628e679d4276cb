/*
 * Keeps the account's teams in the team table, mapping each row to a Team field by field through
 * toEntity and toContentValues. getInstance caches one helper per account under
 * "<account>_TeamManager". Reads come back as an ordered list, by id, or as a count. Writes either
 * update one team by its teamId or replace the whole table.
 */
package com.baidu.hi.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Team;

import java.util.List;

/**
 * The team table: the user's contact groups with their member counts.
 */
public class TeamManager extends BaseDBUtil<Team> {

    private static final String TAG = "TeamManager";
    /**
     * A new column has to be added here, in toEntity and in toContentValues for it to round-trip.
     */
    private static final String[] COLUMNS = {"_id", "name", "display_name", "sort_flag", "online_count", "total_count"};

    private TeamManager(String account) {
        super(account);
    }

    public static TeamManager getInstance() {
        String account = AccountManager.getInstance().getAccount();
        TeamManager instance = null;
        if (account != null && !account.isEmpty()) {
            String key = account + "_" + TAG;
            synchronized (TeamManager.class) {
                instance = (TeamManager) instanceMap.get(key);
                if (instance == null) {
                    instance = new TeamManager(account);
                    instanceMap.put(key, instance);
                }
            }
        }
        checkInstance(instance, account, TAG);
        return instance;
    }

    @Override
    protected String getTableName() {
        return "team";
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected Team toEntity(Cursor cursor) {
        Team team = new Team();
        // The helpers look columns up by name, so the order of COLUMNS does not matter when
        // reading.
        team.teamId = getLong(cursor, "_id");
        team.teamName = getString(cursor, "name");
        team.displayName = getString(cursor, "display_name");
        team.sortFlag = getInt(cursor, "sort_flag");
        team.onlineCount = getInt(cursor, "online_count");
        team.totalCount = getInt(cursor, "total_count");
        return team;
    }

    @Override
    protected ContentValues toContentValues(Team team) {
        ContentValues values = new ContentValues();
        values.put("_id", team.teamId);
        values.put("name", team.teamName);
        values.put("display_name", team.displayName);
        values.put("sort_flag", team.sortFlag);
        values.put("online_count", team.onlineCount);
        values.put("total_count", team.totalCount);
        return values;
    }

    /** The teams, lettered names first, each part in pinyin order. */
    public List<Team> getTeams() {
        // sort_flag decides first: a team with flag 0 named Z comes before one with flag 1 named
        // A.
        return queryList(null, null, "sort_flag asc, display_name asc");
    }

    public Team getTeam(long teamId) {
        return get(teamId);
    }

    public int getCount() {
        return count(null, null);
    }

    public boolean update(Team team) {
        // The row changed is the one whose _id equals team.teamId.
        return updateWithId(team, team.teamId);
    }

    /** Replaces the stored teams with the given ones. */
    public void saveTeams(List<Team> teams) {
        // Clearing first drops teams absent from the new list; an empty list leaves the table
        // empty.
        clearAll();
        batchInsert(teams);
    }
}
