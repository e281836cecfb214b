/*
 * Expands a step-by-step script entity into its complete list of steps and converts each step to
 * its hash form for the DTO. FullStepsBuilder produces the decorated steps, and this rule only
 * flattens them through toHash. The reflective getter is not used, and mapping back returns null.
 */
package com.briledex.testmanager.model.mapper.rule;

import com.briledex.testmanager.model.activeobjects.StepByStepScriptEntity;
import com.briledex.testmanager.model.mapper.DTOMapper;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.model.steps.builder.FullStepsBuilder;
import com.briledex.testmanager.model.steps.builder.decorator.StepDecorator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.RawEntity;

public class StepsFieldMappingRule implements FieldMappingRule {

    private final FullStepsBuilder fullStepsBuilder;

    public StepsFieldMappingRule(FullStepsBuilder fullStepsBuilder) {
        this.fullStepsBuilder = fullStepsBuilder;
    }

    @Override
    public String getFieldName() {
        return "steps";
    }

    @Override
    public String getMappedFieldName() {
        return "steps";
    }

    @Override
    public Object getFieldValueFromEntity(EntityMapper entityMapper, RawEntity<?> entity, Method fieldGetterMethod)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The cast limits this rule to StepByStepScriptEntity instances; any other entity throws a
        // ClassCastException.
        List<StepDecorator> rawSteps = this.fullStepsBuilder.fullStepsList((StepByStepScriptEntity) entity);
        // The anonymous ArrayList's instance initializer adds one toHash value per step, keeping
        // the order the builder returned. An empty step list gives an empty list.
        return new ArrayList<Object>() {
            {
                for(StepDecorator step : rawSteps){
                    this.add(step.toHash());
                }
            }
        };
    }

    @Override
    public Object getEntityFromFieldValue(DTOMapper dtoMapper, RawEntity<?> entity, Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return null;
    }
}
