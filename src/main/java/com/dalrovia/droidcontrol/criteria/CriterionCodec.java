/*
 * Central dispatch between criteria and their serialized form. encode and decode each look up the
 * codec tied to a CriterionType and delegate to it. putCriteria and getCriteria route every nested
 * child back through toJson and Criterion.parse, so AND/OR trees of any depth are written and read
 * recursively.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.model.ActionSerializerBase;
import com.dalrovia.droidcontrol.model.ControlValidator;
import com.dalrovia.droidcontrol.model.RuleException;

import org.b.b;
import org.b.c;
import org.b.d;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public abstract class CriterionCodec<C extends Criterion> extends ActionSerializerBase<C> {
    public CriterionCodec(CriterionType type) {
        super(type);
    }
    
    static d encode(Criterion criterion) {
        CriterionType type = criterion.getType();
        CriterionCodec codec = type.getCodec();
        return codec.toJson(criterion);
    }
    
    @SneakyThrows
    static Criterion decode(d json, ControlValidator controlValidator) {
        try {
            CriterionType type = parseEnum(CriterionType.class, json);
            CriterionCodec codec = type.getCodec();
            return (Criterion) codec.fromJson(json, controlValidator);
        } catch (c ex) {
            throw new RuleException(ex);
        }
    }
    
    //----------------------------------------------------------------------------------------------
    // UTILITY METHODS
    //----------------------------------------------------------------------------------------------
    
    protected final void putCriteria(d json, String fieldName, List<Criterion> criteria) {
        b jsonArray = new b();
        for (Criterion criterion : criteria) {
            jsonArray.a(criterion.toJson());
        }
        json.a(fieldName, jsonArray);
    }
    
    protected final List<Criterion> getCriteria(d json, String fieldName) {
        List<Criterion> criteria = new ArrayList<>();
        b jsonArray = json.m(fieldName);
        int n = jsonArray.a();
        for (int i = 0; i < n; i++) {
            d jsonItem = jsonArray.e(i);
            Criterion criterion = Criterion.parse(jsonItem, context);
            criteria.add(criterion);
        }
        return criteria;
    }
    
}
