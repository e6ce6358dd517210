package prisato.j2ee;

import ejbcontainer.EjbContainerContextFactory;
import flux.DynamicMethod;
import flux.Engine;
import flux.Factory;
import flux.FlowChart;
import flux.RemoteActionListener;
import flux.RemoteKeyFlowContext;
import flux.j2ee.DynamicEjbEntityAction;
import flux.j2ee.DynamicEjbSessionAction;
import flux.j2ee.EjbEntityAction;
import flux.j2ee.EjbSessionAction;
import flux.j2ee.J2eeAction;
import flux.j2ee.J2eeFactory;
import org.junit.jupiter.api.Test;
import prisato.store.sql.Engines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * In a flow chart of a running engine, the EJB session and entity actions, plain and dynamic,
 * look the beans' homes up through the EJB container stand-in's JNDI context and call the beans.
 */
class EjbActionsTest {

    /** The calls the beans took. */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /** A session bean: takes the action's key and adds numbers. */
    public static class Calculator implements RemoteActionListener {
        /**
         * The key and names recorded here must join as "/j2ee/ejb session k1", the first entry the
         * test expects in calls.
         */
        public Object actionFired(RemoteKeyFlowContext context) {
            String call = context.getFlowChartName() + " " + context.getActionName() + " " + context.getKey();
            calls.add(call);
            return call;
        }

        public int add(int a, int b) {
            calls.add(a + " + " + b);
            return a + b;
        }
    }

    public static class CalculatorHome {
        public Calculator create() {
            return new Calculator();
        }
    }

    /** An entity bean found by its primary key. */
    public static class Account implements RemoteActionListener {
        final String id;

        Account(String id) {
            this.id = id;
        }

        public Object actionFired(RemoteKeyFlowContext context) {
            calls.add(id + " got " + context.getKey());
            return id;
        }

        public String owner() {
            calls.add("owner of " + id);
            return "owner of " + id;
        }
    }

    public static class AccountHome {
        public Account findByPrimaryKey(String id) {
            return new Account(id);
        }
    }

    /**
     * Every action in this chart must look its home up through EjbContainerContextFactory, where
     * the homes are deployed.
     */
    private static void container(J2eeAction action) {
        action.setInitialContextFactory(EjbContainerContextFactory.class.getName());
    }

    @Test
    void sessionAndEntityBeansAreCalled() throws Exception {
        // Both homes are deployed before the chart is put, so the first action can already find
        // them. They are undeployed in the finally block.
        EjbContainerContextFactory.deploy("ejb/Calculator", new CalculatorHome());
        EjbContainerContextFactory.deploy("ejb/Account", new AccountHome());
        // The nanoTime suffix gives each run a database name of its own.
        Engine engine = Engines.start(Engines.hsql("ejb" + System.nanoTime()));
        try {
            FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/j2ee/ejb");
            J2eeFactory j2ee = flowChart.makeJ2eeFactory();

            EjbSessionAction session = j2ee.makeEjbSessionAction("session");
            container(session);
            session.setListener("ejb/Calculator", CalculatorHome.class);
            session.setKey("k1");
            session.setStartAction(true);

            DynamicEjbSessionAction dynamicSession = j2ee.makeDynamicEjbSessionAction("dynamic session");
            container(dynamicSession);
            dynamicSession.setListener("ejb/Calculator", CalculatorHome.class);
            dynamicSession.setListenerSignature("add(int, int)");
            dynamicSession.setArgument(0, 2);
            dynamicSession.setArgument(1, 3);

            // One finder serves both entity actions, so both reach the bean with id "acct-9".
            DynamicMethod finder = j2ee.makeDynamicMethod();
            finder.setListenerSignature("findByPrimaryKey(java.lang.String)");
            finder.setArgument(0, "acct-9");

            EjbEntityAction entity = j2ee.makeEjbEntityAction("entity");
            container(entity);
            // Unlike the other three actions, this setListener takes the home class name first and
            // the JNDI name second.
            entity.setListener(AccountHome.class.getName(), "ejb/Account");
            entity.setHomeMethod(finder);
            entity.setKey("a deposit");

            DynamicEjbEntityAction dynamicEntity = j2ee.makeDynamicEjbEntityAction("dynamic entity");
            container(dynamicEntity);
            dynamicEntity.setListener("ejb/Account", AccountHome.class);
            dynamicEntity.setHomeMethod(finder);
            dynamicEntity.setListenerSignature("owner()");

            // The flows run session, dynamic session, entity, dynamic entity, which is the order
            // of the list asserted below.
            session.addFlow(dynamicSession);
            dynamicSession.addFlow(entity);
            entity.addFlow(dynamicEntity);
            engine.put(flowChart);
            assertFalse(engine.join("/j2ee/ejb", "+30s", "+1s"));
            // calls is static and never cleared, so this exact list holds only if nothing else in
            // the JVM fired these beans first.
            assertEquals(List.of("/j2ee/ejb session k1", "2 + 3", "acct-9 got a deposit", "owner of acct-9"), calls);
        } finally {
            // The engine is disposed before the homes are undeployed, so no action looks a home up
            // after it is gone.
            engine.dispose();
            EjbContainerContextFactory.undeploy("ejb/Calculator");
            EjbContainerContextFactory.undeploy("ejb/Account");
        }
    }
}
