// Stand-in for the platform's AbstractValidator: checks the records of one operation and collects their error messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String entityKey;
    private final Map<ExtendedDataEntity, List<String>> errorMessages = new HashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
    }

    public List<String> getErrorMessages(ExtendedDataEntity dataEntity) {
        return errorMessages.getOrDefault(dataEntity, List.of());
    }
}
