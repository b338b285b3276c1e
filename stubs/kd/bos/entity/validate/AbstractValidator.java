// Stand-in for the platform's validator base: the rows, operation key and option it checks, and
// the messages it adds per row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    /** One message: its row (may be null), level and text. */
    public static class Message {
        public final ExtendedDataEntity row;
        public final ErrorLevel level;
        public final String text;

        Message(ExtendedDataEntity row, ErrorLevel level, String text) {
            this.row = row;
            this.level = level;
            this.text = text;
        }
    }

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<Message> messages = new ArrayList<>();

    /** Called by the host before validate. */
    public void setContext(String entityKey, String operateKey, OperateOption option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity row, String text) {
        messages.add(new Message(row, ErrorLevel.Error, text));
    }

    public void addFatalErrorMessage(ExtendedDataEntity row, String text) {
        messages.add(new Message(row, ErrorLevel.FatalError, text));
    }

    public void addWarningMessage(ExtendedDataEntity row, String text) {
        messages.add(new Message(row, ErrorLevel.Warning, text));
    }
}
