<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ page import="com.ellefen.cloudservice.oauth.server.OAuthFlowUtil" %>
<%@ taglib prefix="c" uri="jakarta.tags.core" %>
<%-- The OAuth server's consent (OAuthFlowServlet): the application asks the signed-in user for the scopes. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Allow access</title></head>
<body>
<h1>Allow access</h1>
<p>Signed in as <c:out value="<%= OAuthFlowUtil.getLoggedInUserName(request) %>"/>.</p>
<p>The application <strong><c:out value="${appName}"/></strong> (client id <c:out value="${clientId}"/>) asks for:</p>
<ul>
<c:forEach items="${oauthScopes}" var="scope"><li><c:out value="${scope.label}"/> (<c:out value="${scope.id}"/>)</li></c:forEach>
</ul>
<form method="post" action="${pageContext.request.contextPath}/oauth/consent">
	<input type="hidden" name="clientId" value="<c:out value='${clientId}'/>">
	<input type="hidden" name="redirectUrl" value="<c:out value='${redirectUrl}'/>">
	<input type="hidden" name="state" value="<c:out value='${state}'/>">
	<input type="hidden" name="consentToken" value="<c:out value='${consentToken}'/>">
	<input type="hidden" name="oauthScopes" value="<c:forEach items='${oauthScopes}' var='scope' varStatus='s'><c:out value='${scope.id}'/><c:if test='${not s.last}'>,</c:if></c:forEach>">
	<p><button type="submit" name="access" value="allow">Allow</button> <button type="submit" name="access" value="deny">Deny</button></p>
</form>
</body>
</html>
