/*
 * Serves POST /api by reading the whole body as UTF-8 and passing it to answer. answer resolves a
 * class under the restcontroller package and a public no-argument method by name, and refuses
 * anything that is not an @API method on a Controller subclass. It then builds the controller from
 * the request's content object and invokes the method, which returns the JSON reply string.
 * Methods marked CACHEING first look for a kept answer in SQLiteMemory, keyed by class, method and
 * sorted content, and store a fresh one after running; CACHEING_CLEAN then deletes the kept
 * answers of the listed methods. Failures come back as an error ReturnObject string, not as an
 * exception.
 */
package common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.data.db.SQLiteMemory;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * 接口入口:POST {"classname","method","content"},调用restcontroller.classname的@API方法
 */
@WebServlet("/api")
public class ApiServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The content type and its charset are set before getWriter, so the writer encodes the
        // reply as UTF-8.
        response.setContentType("application/json;charset=utf-8");
        response.getWriter().write(answer(body, request.getSession()));
    }

    /**
     * The session may be null, as when the tests call this directly; it is only handed to the
     * controller.
     */
    public static String answer(String body, HttpSession session) {
        try {
            JSONObject request = JSON.parseObject(body);
            String classname = "restcontroller." + request.getString("classname");
            Class<?> clazz;
            Method method;
            try {
                clazz = Class.forName(classname);
                // getMethod finds only public methods without parameters, inherited ones such as
                // toString included, so the annotation check below is what rejects those.
                method = clazz.getMethod(request.getString("method"));
            } catch (ClassNotFoundException e) {
                return Controller.getErrReturnObject().setErrMsg("接口类" + classname + "不存在").toString();
            } catch (NoSuchMethodException e) {
                return Controller.getErrReturnObject().setErrMsg("接口方法" + request.getString("method") + "不存在").toString();
            }
            if (!method.isAnnotationPresent(API.class) || !Controller.class.isAssignableFrom(clazz)) {
                return Controller.getErrReturnObject().setErrMsg("接口方法" + method.getName() + "不存在").toString();
            }
            JSONObject content = request.getJSONObject("content");
            boolean cacheing = method.isAnnotationPresent(CACHEING.class);
            // Sorting the map fields gives {b:1,a:2} and {a:2,b:1} the same key, so field order in
            // a request does not split the cache.
            String contentKey = cacheing ? JSON.toJSONString(content, SerializerFeature.MapSortField) : null;
            if (cacheing) {
                String kept = SQLiteMemory.getCache(classname, method.getName(), contentKey);
                if (kept != null) {
                    return kept;
                }
            }
            // Each call gets a new controller, built through a public constructor taking a
            // JSONObject; if the class has none, the reflective exception ends in the catch below.
            Controller controller = (Controller) clazz.getConstructor(JSONObject.class).newInstance(content);
            controller.setSession(session);
            String answer = (String) method.invoke(controller);
            if (cacheing) {
                SQLiteMemory.putCache(classname, method.getName(), contentKey, answer);
            }
            // Cleaning runs only after the method returned normally; an exception skips it.
            CACHEING_CLEAN clean = method.getAnnotation(CACHEING_CLEAN.class);
            if (clean != null) {
                for (cm cm : clean.cms()) {
                    for (String cleanMethod : cm.method()) {
                        SQLiteMemory.cleanCache(cm.clazz().getName(), cleanMethod);
                    }
                }
            }
            return answer;
        } catch (Exception e) {
            // Reflection wraps what the controller method throws in InvocationTargetException, so
            // the cause is unwrapped to reach a YosException message; YosException counts as
            // expected and is not printed.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (!(cause instanceof YosException)) {
                cause.printStackTrace();
            }
            // Some exceptions carry no message, and toString then gives at least the class name.
            String message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            return Controller.getErrReturnObject().setErrMsg(message).toString();
        }
    }
}
