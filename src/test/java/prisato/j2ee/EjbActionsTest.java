package prisato.j2ee;

import ejbcontainer.EjbContainerContextFactory;
import flux.DynamicMethod;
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
import prisato.ActionImpl;
import prisato.notification.MailTest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The EJB session and entity actions, plain and dynamic, look the beans' homes up through the
 * EJB container stand-in's JNDI context and call the beans.
 */
class EjbActionsTest {

    /** A session bean: answers the action and adds numbers. */
    public static class Calculator implements RemoteActionListener {
        public Object actionFired(RemoteKeyFlowContext context) {
            return context.getFlowChartName() + " " + context.getActionName() + " " + context.getKey();
        }

        public int add(int a, int b) {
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
            return id + " got " + context.getKey();
        }

        public String owner() {
            return "owner of " + id;
        }
    }

    public static class AccountHome {
        public Account findByPrimaryKey(String id) {
            return new Account(id);
        }
    }

    private static void container(J2eeAction action) {
        action.setInitialContextFactory(EjbContainerContextFactory.class.getName());
    }

    @Test
    void sessionAndEntityBeansAreCalled() throws Exception {
        EjbContainerContextFactory.deploy("ejb/Calculator", new CalculatorHome());
        EjbContainerContextFactory.deploy("ejb/Account", new AccountHome());
        FlowChart flowChart = Factory.makeInstance().makeEngineHelper().makeFlowChart("/f5/ejb");
        J2eeFactory j2ee = flowChart.makeJ2eeFactory();

        EjbSessionAction session = j2ee.makeEjbSessionAction("session");
        container(session);
        session.setListener("ejb/Calculator", CalculatorHome.class);
        session.setKey("k1");
        session.verify();
        assertEquals("/f5/ejb session k1", ((ActionImpl) session).execute(MailTest.flowContext(flowChart)));

        DynamicEjbSessionAction dynamicSession = j2ee.makeDynamicEjbSessionAction("dynamic session");
        container(dynamicSession);
        dynamicSession.setListener("ejb/Calculator", CalculatorHome.class);
        dynamicSession.setListenerSignature("add(int, int)");
        dynamicSession.setArgument(0, 2);
        dynamicSession.setArgument(1, 3);
        assertEquals(5, ((ActionImpl) dynamicSession).execute(MailTest.flowContext(flowChart)));

        DynamicMethod finder = j2ee.makeDynamicMethod();
        finder.setListenerSignature("findByPrimaryKey(java.lang.String)");
        finder.setArgument(0, "acct-9");

        EjbEntityAction entity = j2ee.makeEjbEntityAction("entity");
        container(entity);
        entity.setListener(AccountHome.class.getName(), "ejb/Account");
        entity.setHomeMethod(finder);
        entity.setKey("a deposit");
        entity.verify();
        assertEquals("acct-9 got a deposit", ((ActionImpl) entity).execute(MailTest.flowContext(flowChart)));

        DynamicEjbEntityAction dynamicEntity = j2ee.makeDynamicEjbEntityAction("dynamic entity");
        container(dynamicEntity);
        dynamicEntity.setListener("ejb/Account", AccountHome.class);
        dynamicEntity.setHomeMethod(finder);
        dynamicEntity.setListenerSignature("owner()");
        assertEquals("owner of acct-9", ((ActionImpl) dynamicEntity).execute(MailTest.flowContext(flowChart)));

        // a home that is not deployed fails the call
        EjbContainerContextFactory.undeploy("ejb/Calculator");
        assertThrows(javax.naming.NameNotFoundException.class, () -> ((ActionImpl) session).execute(MailTest.flowContext(flowChart)));
        EjbContainerContextFactory.undeploy("ejb/Account");
    }
}
