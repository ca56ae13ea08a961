<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- The OAuth server's sign-in (OAuthFlowServlet): posts the user, password and the base64 URL to go back to. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty errorMessage}"><p><c:out value="${errorMessage}"/></p></c:if>
<form method="post" action="${pageContext.request.contextPath}/oauth/login">
	<input type="hidden" name="nextUrl" value="<c:out value='${nextUrl}'/>">
	<p><label>User name <input type="text" name="username" autofocus></label></p>
	<p><label>Password <input type="password" name="password"></label></p>
	<p><button type="submit">Sign in</button></p>
</form>
</body>
</html>
