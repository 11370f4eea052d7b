/*
 * ORMLite table of messages: a generated integer key, the remote ID, user ID, numeric message
 * type, date-time and content text.
 */
package com.valnetra;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class appMessage {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String remoteid;
    @DatabaseField
    public String userid;
    @DatabaseField
    public int messagetype;
    @DatabaseField
    public Date datetime;
    @DatabaseField
    public String content;
}
