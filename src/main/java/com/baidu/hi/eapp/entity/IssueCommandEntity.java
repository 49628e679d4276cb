/*
 * Mutable holder for one issued command: its parsed IssueCommandType, the raw type string, a trace
 * id, a plat value and a CommandContentEntity payload such as SetLogLevelEntity or
 * UploadLogEntity.
 */
package com.baidu.hi.eapp.entity;

/**
 * 下发命令实体类
 *
 */

public class IssueCommandEntity {

    /**
     * Setting commandType does not change type, or the reverse, so whoever builds the entity must
     * set both.
     */
    private IssueCommandType commandType;

    private String traceId;

    private CommandContentEntity contentEntity;

    private int plat;

    private String type;


    public IssueCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(IssueCommandType commandType) {
        this.commandType = commandType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public CommandContentEntity getContentEntity() {
        return contentEntity;
    }

    public void setContentEntity(CommandContentEntity contentEntity) {
        this.contentEntity = contentEntity;
    }

    public int getPlat() {
        return plat;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    @Override
    public String toString() {
        return "IssueCommandEntity [commandType=" + commandType + ", traceId=" + traceId + ", plat=" + plat + ", contentEntity="
                + contentEntity + ", type=" + type + "]";
    }


}
