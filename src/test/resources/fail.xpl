<p:declare-step xmlns:p="http://www.w3.org/ns/xproc" version="1.0">
  <p:output port="result"/>
  <p:error code="stop">
    <p:input port="source">
      <p:inline><message>stopped</message></p:inline>
    </p:input>
  </p:error>
</p:declare-step>
