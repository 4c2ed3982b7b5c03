package com.galvibex.misc;

public class GalvibexColumn {

    public enum ColumnTypes{TWEETS, TWEETS_WITH_LINKS, TWEETS_WITHOUT_LINKS}

    public String name;
    public ColumnTypes type;

    public GalvibexColumn(String name, ColumnTypes type, int account_id){
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString(){
        return name + "  type: " + type;
    }

}
